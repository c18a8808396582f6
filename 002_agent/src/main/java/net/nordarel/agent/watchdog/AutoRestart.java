/*
 * Runnable check that ends the process with exit status 123 when the topic listener's last message
 * is more than six minutes old by wall clock.
 */
package net.nordarel.agent.watchdog;

import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class AutoRestart implements Runnable {

   // if this time we have received no messages in Kafka consumer, we will restart the agent
   private static final long QUIET_PERIOD_THRESHOLD_MS = TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES);
   
   private final Logger log;
   private final TopicListener topicListener;
   
   public AutoRestart(TopicListener topicListener) {
      this.topicListener = topicListener;
      log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
   }
   
   @Override
   public void run() {
      long now = System.currentTimeMillis();
      // With the last message at t, a run at t + 360001 ms is past the 360000 ms threshold and
      // exits; exactly 360000 ms does not.
      if (now - topicListener.getLastMessageTimeMs() > QUIET_PERIOD_THRESHOLD_MS) {
         Utils.dualLogErr(log, "!!!! We have not received any messages through Kafka topic in over " + QUIET_PERIOD_THRESHOLD_MS + " ms; restarting");
         // System.exit stops the whole JVM, including every other thread and scheduled check.
         System.exit(123);
      }
   }
}
