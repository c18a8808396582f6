/*
 * Periodic check that writes the topic listener's own report string to watchdog.log and does
 * nothing else.
 */
package net.nordarel.agent.watchdog;

import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class RemoteCommandExecutorMonitor implements Runnable {
    private final Logger log = LoggerFactory.getLogger(this.getClass().getName(), "watchdog.log");
    private final TopicListener topicListener;

    public RemoteCommandExecutorMonitor(TopicListener topicListener) {
        this.topicListener = topicListener;
    }

    @Override public void run() {
        log.info(topicListener.report());
    }
}
