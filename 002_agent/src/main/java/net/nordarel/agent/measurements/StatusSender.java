/*
 * Sends the agent's Measurements as a record to the area's status topic every five seconds from a
 * single-thread scheduler. The first send comes five seconds after construction. The record key is
 * the send time in milliseconds. The Measurements object itself is the value, so its figures are
 * read when the producer's serializer runs. shutdown stops the schedule, marks the agent offline
 * and sends once more before closing the producer.
 */
package net.nordarel.agent.measurements;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonSerializer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

public class StatusSender {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());

    private final String areaName;
    private final Measurements measurements;

    private final KafkaProducer<Long, Measurements> producer;

    private final ScheduledExecutorService executor;

    public StatusSender(String areaName, Measurements measurements,
                        KafkaProducerFactory producerFactory) {
        this.areaName = areaName;
        this.measurements = measurements;

        producer = producerFactory.make(LongSerializer.class, MeasurementsJsonSerializer.class);
        // Registered under the same name that the topic is built from.
        KafkaProducersMonitor.getInstance().registerProducer("nsg-status", producer);
        log.info("Created Kafka producer for Measurements");

        executor = Executors.newScheduledThreadPool(1);
        // Under scheduleAtFixedRate, an exception thrown by send cancels all later runs.
        executor.scheduleAtFixedRate(this::send, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Offline must be set before the final send so the last record reports this agent as offline.
     * The periodic send is stopped first, so none runs beside the final send or after the close.
     * Closing the producer afterwards waits for pending sends.
     */
    public void shutdown() {
        log.info("Shutting down StatusSender, de-registering this agent");
        measurements.setOffline(true);
        executor.shutdownNow();
        try {
            executor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Runs on the caller's thread, after the scheduler has stopped.
        send();
        producer.close();
    }

    /**
     * The topic is rebuilt from the area name on every call; above debug level 2 each record is
     * logged before it is sent.
     */
    public void send() {
        String topic = Utils.topic(areaName, "nsg-status");
        ProducerRecord<Long, Measurements> record = new ProducerRecord<>(topic,
                System.currentTimeMillis(),
                measurements);
        if (Utils.getDebugLevel() > 2) {
            log.info("Sending status record " + record);
        }
        // The send is asynchronous; KafkaProducerFactory.onCompletion receives the outcome.
        producer.send(record, KafkaProducerFactory::onCompletion);
    }
}
