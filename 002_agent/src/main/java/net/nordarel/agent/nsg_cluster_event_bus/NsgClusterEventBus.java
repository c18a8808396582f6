/*
 * Carries named events between agents over a Kafka topic chosen from the area and, if one is set,
 * the region. The constructor builds a producer and a stream on that one topic. post sends each
 * value under the event name plus a time suffix. The stream strips that suffix and passes the
 * value to the callback registered under the bare name. The callbacks map is shared by register,
 * stop and the stream's consumer, so it is a concurrent map.
 */
package net.nordarel.agent.nsg_cluster_event_bus;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.KafkaStreamsFactory;
import net.nordarel.agent.kafka.serdes.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.AgentSerializer;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;
import net.nordarel.agent.watchdog.KafkaStreamsMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.streams.Consumed;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class NsgClusterEventBus {
    private static final Logger log = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());

    /**
     * The greedy first group splits at the last hyphen. The tail must hold at least one non-hyphen
     * character.
     */
    private static final Pattern keyPattern = Pattern.compile("^(.*)-([^-]+)$");

    private final String areaName;
    private final String region;
    private final KafkaProducer<String, Serializable> producer;

    /**
     * A skip-list map rejects null keys, so register with a null name throws.
     */
    private final Map<String, Function<Serializable, Void>> callbacks = new ConcurrentSkipListMap<>();

    public NsgClusterEventBus(String areaName, String region, KafkaProducerFactory producerFactory, KafkaStreamsFactory streamsFactory) {
        this.areaName = areaName;
        this.region = region;

        // Keys are sent as plain strings and values go through the agent serializer, the same pair
        // the stream below reads back.
        producer = producerFactory.make(StringSerializer.class.getName(), AgentSerializer.class.getName());
        KafkaProducersMonitor.getInstance().registerProducer("nsg-cluster-event-bus", producer);

        String topic = makeTopic();
        final StreamsBuilder builder = new StreamsBuilder();
        KStream<String, Serializable> agents = builder.stream(topic, Consumed.with(Serdes.String(), Serdes.serdeFrom(new AgentSerializer<>(), new AgentDeserializer<>())))
                .map(NsgClusterEventBus::unscrambleKey);
        agents.foreach(this::receive);

        KafkaStreamsMonitor.getInstance().registerStream("nsg-event-bus-" + region, streamsFactory.connectToBroadcastStream(topic, builder));
    }

    /**
     * "link-down-98765" becomes "link-down". "abc" has no hyphen and "abc-" has an empty tail, so
     * both are left unchanged.
     */
    public static KeyValue<String, Serializable> unscrambleKey(String key, Serializable value) {
        Matcher m = keyPattern.matcher(key);
        return new KeyValue<>(
            m.matches() ? m.group(1) : key,
            value);
    }

    /**
     * The nanoTime suffix makes repeated posts of one event carry different keys.
     */
    public static String scrambleKey(String eventName) {
        return eventName + "-" + String.valueOf(System.nanoTime());
    }

    @NotNull
    private String makeTopic() {
        String topic;
        // An empty region picks the shared "events-all" topic. Region "eu" picks "events-eu".
        if (region.isEmpty()) {
            topic = Utils.topic(areaName, "events-all");
        } else {
            topic = Utils.topic(areaName, "events-{region}".replace("{region}", region));
        }
        return topic;
    }

    private void receive(String eventName, Serializable message) {
        Function<Serializable, Void> callback = callbacks.get(eventName);
        // Events with no registered callback are dropped without logging.
        if (callback == null) {
            return;
        }

        // The callback's return value is ignored.
        callback.apply(message);
    }

    public void stop() {
        producer.close();
        callbacks.clear();
    }

    public void post(String eventName, Serializable value) {
        String topic = makeTopic();
        ProducerRecord<String, Serializable> record = new ProducerRecord<>(topic, scrambleKey(eventName), value);
        // The send is asynchronous, so a failure shows only in this log entry and never reaches
        // the caller.
        producer.send(record, (metadata, exception) -> {
            if (exception != null) {
                log.error("Producer error for topic " + topic, exception); }
            }
        );
    }

    public void register(String key, Function<Serializable,Void> callback) {
        // A second registration under the same name replaces the first.
        callbacks.put(key, callback);
    }
}
