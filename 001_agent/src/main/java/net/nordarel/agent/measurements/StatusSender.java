/*
 * Publishes the live measurements to a status topic every five seconds as a protobuf message,
 * through an IProducer on a single-threaded scheduler that the constructor starts. A failed send
 * is logged and passed to the restarter callback with the exception message. shutdown marks the
 * measurements offline, sends one last message and stops the scheduler. toPB reads every
 * measurable when it runs, so each message carries fresh values.
 */
package net.nordarel.agent.measurements;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.IProducer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.Agent;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;

/**
 * Sends measurements to kafka topic
 */

public class StatusSender {
    private static final Logger log = LoggerFactory.getLogger(StatusSender.class.getName());

    private final Measurements measurements;
    private final IProducer producer;
    private final ScheduledExecutorService executor;
    private final String topic;
    private final Consumer<String> restarter;

    public StatusSender(String areaName, String region, Measurements measurements, IProducer producer, Consumer<String> restarter) {
        this.measurements = measurements;
        this.producer = producer;
        // The topic name is built once from area and region and used for every send.
        this.topic = Utils.topic(areaName, "nsg-status", region);
        this.restarter = restarter;

        log.info("Created Kafka producer for Measurements");
        executor = Executors.newScheduledThreadPool(1);
        // The first run comes after 5 seconds and then one every 5 seconds; with a single thread,
        // runs never overlap.
        executor.scheduleAtFixedRate(this::send, 5, 5, TimeUnit.SECONDS);
    }

    /**
     * Offline is set before the final produce, so the last record carries offline=true.
     * shutdownNow then interrupts a send that is in progress, also when the final produce throws.
     */
    public void shutdown() {
        log.info("Shutting down StatusSender, de-registering this agent");
        measurements.setOffline(true);
        try {
            producer.produce(topic, System.currentTimeMillis(), toPB(measurements), false);
        } finally {
            executor.shutdownNow();
        }
    }

    public void send() {
        // This record is used only for the debug log line; the message that is actually sent is
        // built by toPB.
        ProducerRecord<Long, Measurements> record = new ProducerRecord<>(topic, System.currentTimeMillis(), measurements);
        if (Utils.getDebugLevel() > 2) {
            log.info("Sending status record " + record);
        }
        try {
            // Catching Throwable keeps the periodic task alive, because a scheduled task that
            // throws is not run again.
            producer.produce(topic, System.currentTimeMillis(), toPB(measurements), false);
        } catch (Throwable t) {
            log.error("Unable to send agent status: UNHEALTHY", t);
            restarter.accept(t.getMessage());
        }
    }

    /**
     * Observes each measurable and stores the value in the field that matches its runtime type: a
     * Long pid goes to setLong, and a Double uptime such as 90.5 goes to setDouble. A null or any
     * other type is logged instead. Its entry, already added by addMeasurementsBuilder, then keeps
     * only its name and component.
     */
    public static Agent.Measurements toPB(Measurements measurements) {
        Agent.Measurements.Builder ms = Agent.Measurements.newBuilder();
        ms.setOffline(measurements.isOffline());
        ms.setUUID(measurements.getUuid());
        for (String k : measurements.getKeys()) {
            measurements.stream(k).forEach(measurable -> {
                Agent.Measurement.Builder m = ms.addMeasurementsBuilder();
                m.setComponent(measurable.component());
                m.setName(measurable.name());
                Object o = measurable.observe();
                if (o instanceof Integer) {
                    m.setInteger((Integer) o);
                } else if (o instanceof Long) {
                    m.setLong((Long) o);
                } else if (o instanceof Double) {
                    m.setDouble((Double) o);
                } else if (o instanceof Boolean) {
                    m.setBoolean((Boolean) o);
                } else if (o instanceof String) {
                    m.setString((String) o);
                } else {
                    log.error("Unserializable measurable: " + measurable);
                    return;
                }
                m.build();
            });
        }
        return ms.build();
    }

}
