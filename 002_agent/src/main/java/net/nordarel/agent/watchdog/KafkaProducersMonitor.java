/*
 * Holds named Kafka producers in one shared instance and gives the inherited monitor their names
 * and metrics. Each run logs a header and scans JMX for producer-metrics MBeans with a wildcard
 * client-id. It then passes them to the inherited execute with eight attributes covering record
 * size, send and error rates, queue time, retries and byte rates.
 */
package net.nordarel.agent.watchdog;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.management.ObjectName;

import net.nordarel.agent.kafka.KafkaMonitor;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.log4j.Logger;

/**
 * Monitor for Kafka producers
 */
public class KafkaProducersMonitor extends KafkaMonitor {

   /**
    * The instance is created when the class loads, so getInstance needs no locking.
    */
   private static final KafkaProducersMonitor instance = new KafkaProducersMonitor();

   public static KafkaProducersMonitor getInstance() {
      return instance;
   }
   
   private final Logger log;
   
   private KafkaProducersMonitor() {
      log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
   }

   
   
   /**
    * This map is sorted by name and allows registration while the names are being iterated; a
    * repeated name replaces the earlier producer, and a null name is rejected.
    */
   private final Map<String, KafkaProducer<?,?>> producers = new ConcurrentSkipListMap<>();

   
   public void registerProducer(String name, KafkaProducer<?,?> producer) {
      producers.put(name, producer);
   }

   @Override
   protected Collection<String> getNames() {
      return producers.keySet();
   }
   
   @Override
   protected Map<MetricName, ? extends Metric> getMetrics(String name) {
      // The name must be registered; for an unknown name get returns null and the call throws.
      return producers.get(name).metrics();
   }

   @Override
   public void run() {
      
      log.info("Kafka producer metrics: "); 
      
      // The wildcard client-id covers every producer's metrics MBean in one scan.
      Set<ObjectName> mBeanServerObjectNames = scan(
         "kafka.producer:type=producer-metrics,client-id=*"
      );
      execute(
         "producer", mBeanServerObjectNames, false,
         "record-size-avg",
         "record-size-max",
         "record-send-rate",
         "record-error-rate",
         "record-queue-time-avg",
         "record-retry-total",
         "incoming-byte-rate",
         "outgoing-byte-rate"
      );
      
   }

   
}
