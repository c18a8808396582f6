/*
 * Periodic check that logs the Kafka topic listener's counters to watchdog.log as a single line,
 * including how long ago the last message arrived. It only reads from the listener.
 */
package net.nordarel.agent.watchdog;

import java.time.Duration;
import java.time.Instant;

import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class TopicListenerMonitor implements Runnable {
    private final Logger log;
    private final TopicListener topicListener;

    public TopicListenerMonitor(TopicListener topicListener) {
        this.topicListener = topicListener;
        this.log = LoggerFactory.getLogger(this.getClass().getName(), "watchdog.log");
    }

    @Override public void run() {
        String format = "kafka topic listener counters: time_since_last_msg=%s, msg_counter=%d, null_msg_counter=%d, " +
                "bulk_requests=%d, commands=%d, queries=%d";
        // The elapsed time is a java.time Duration and prints in ISO-8601 form, such as PT42.5S;
        // the five counters fill the %d slots in order.
        String logMessage =
                String.format(format,
                        Duration.between(topicListener.getLastMessageTime(), Instant.now()),
                        topicListener.getIncomingMsgCounter(),
                        topicListener.getIncomingNullMsgCounter(),
                        topicListener.getBulkQueryMsgCounter(),
                        topicListener.getRemoteCommandMsgCounter(),
                        topicListener.getRemoteQueryMsgCounter());
        log.info(logMessage);
    }
}
