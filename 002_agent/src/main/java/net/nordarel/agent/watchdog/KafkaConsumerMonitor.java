/*
 * Holds named Kafka consumers in one shared instance and gives the inherited monitor their names
 * and metrics. Each run logs a header and scans JMX with a pattern whose client-id is a wildcard.
 * It then passes the matched MBean names to the inherited execute with the attributes
 * records-consumed-total and records-lag-max.
 */
package net.nordarel.agent.watchdog;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.management.ObjectName;

import net.nordarel.agent.kafka.KafkaMonitor;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.log4j.Logger;

/**
 * Monitor for Kafka consumer
 */
public class KafkaConsumerMonitor extends KafkaMonitor {

   /**
    * The instance is created when the class loads, so getInstance needs no locking.
    */
   private static final KafkaConsumerMonitor instance = new KafkaConsumerMonitor();
   
   private final Logger log;
   
   private KafkaConsumerMonitor() {
      log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
   }

   public static KafkaConsumerMonitor getInstance() {
      return instance;
   }

   /**
    * This map is sorted by name and allows registration while the names are being iterated;
    * registering a name again replaces the earlier consumer, and a null name is rejected.
    */
   private final Map<String, KafkaConsumer<?,?>> consumers = new ConcurrentSkipListMap<>();

   
   public void registerConsumer(String name, KafkaConsumer<?,?> consumer) {
      consumers.put(name, consumer);
   }
   
   @Override
   protected Collection<String> getNames() {
      return consumers.keySet();
   }
   
   @Override
   protected Map<MetricName, ? extends Metric> getMetrics(String name) {
      // The name must be registered; for an unknown name get returns null and the call throws.
      return consumers.get(name).metrics();
   }

   @Override
   public void run() {

      log.info("Kafka consumer metrics: ");

      // The wildcard client-id covers every consumer's fetch-manager MBean in one scan.
      Set<ObjectName> mBeanServerObjectNames = scan(
         "kafka.consumer:type=consumer-fetch-manager-metrics,client-id=*"
      );
      execute(
         "consumer", mBeanServerObjectNames, false,
         "records-consumed-total",
         "records-lag-max"
      );

   }

   
}
