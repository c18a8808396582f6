/*
 * Runnable check that logs one line with the topic listener's counters and the milliseconds since
 * its last message, measured against the current wall clock.
 */
package net.nordarel.agent.watchdog;

import java.util.concurrent.TimeUnit;

import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class TopicListenerMonitor implements Runnable {

   private final Logger log;
   
   private static final long QUIET_PERIOD_THRESHOLD_MS = TimeUnit.MILLISECONDS.convert(6, TimeUnit.MINUTES);
   
   private final TopicListener topicListener;
   
   public TopicListenerMonitor(TopicListener topicListener) {
      this.topicListener = topicListener;
      log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
   }
   
   @Override
   public void run() {
      String format = "kafka topic listener counters: time_since_last_msg=%d ms, msg_counter=%d, null_msg_counter=%d, bulk_requests=%d, commands=%d, queries=%d";

      // The counters are read through separate calls, so the values in one line may come from
      // slightly different moments.
      log.info(String.format(format, 
         System.currentTimeMillis() - topicListener.getLastMessageTimeMs(), 
         topicListener.getIncomingMsgCounter(), 
         topicListener.getIncomingNullMsgCounter(), 
         topicListener.getBulkQueryMsgCounter(),
         topicListener.getRemoteCommandMsgCounter(),
         topicListener.getRemoteQueryMsgCounter()
      ));
   }
}
