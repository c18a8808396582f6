/*
 * Builds and starts Kafka Streams instances from topologies that callers supply. Each instance is
 * configured with String serdes, SSL settings, a state directory under the home path and overrides
 * from the "kafka.streams" configuration section. The four public connect methods differ only in
 * how the application id is derived, and all of them funnel into makeStreamInternal. That method
 * records every started instance so that shutdown can close them together.
 */
package net.nordarel.agent.kafka;

import com.google.common.hash.Hashing;
import com.typesafe.config.Config;

import java.io.File;
import java.util.Deque;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.Constants;
import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.config.ConfigManager;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.log4j.Logger;

public class KafkaStreamsFactory {
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    /**
     * Shared by every factory in the JVM, so client ids stay distinct even when two factories use
     * the same uuid.
     */
    private static final AtomicInteger seq = new AtomicInteger(0);

    private final String uuid;
    private final String home;
    private final String areaName;
    private final String connectString;

    /**
     * A concurrent deque lets shutdown iterate while another thread is still adding newly built
     * streams.
     */
    private final Deque<KafkaStreams> streams = new ConcurrentLinkedDeque<>();

    public KafkaStreamsFactory(String uuid, String home, String areaName, String connectString) {
        this.uuid = uuid;
        this.home = home;
        this.areaName = areaName;
        this.connectString = connectString;
    }

    public void shutdown() {
        log.warn("Stopping Kafka streams");
        // Each close waits at most two seconds, so shutting down n streams can take up to about 2n
        // seconds, closing them in creation order.
        streams.forEach(stream -> stream.close(2L, TimeUnit.SECONDS));
        log.warn("All Kafka streams stopped");
    }


    private KafkaStreams makeStreamInternal(String groupId, StreamsBuilder builder) {
        Topology topology = builder.build();
        log.info(topology.describe().toString());

        // strip from the area name all symbols not allowed in ZooKeeper paths
        String sanitizedAreaName = NSGZooKeeperPathSanitizer.sanitize(areaName);
        String prefix = "nsg-" + sanitizedAreaName;

        Properties props = new Properties();
        props.setProperty(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, connectString);
        props.setProperty(StreamsConfig.APPLICATION_ID_CONFIG, groupId);
        // With uuid "abc", the first stream built gets client id "abc-1" and the next gets
        // "abc-2".
        props.setProperty(StreamsConfig.CLIENT_ID_CONFIG, uuid + "-" + seq.incrementAndGet());

        props.setProperty(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());
        props.setProperty(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.String().getClass().getName());

        props.setProperty(StreamsConfig.DEFAULT_DESERIALIZATION_EXCEPTION_HANDLER_CLASS_CONFIG,
                "net.nordarel.agent.kafka.serdes.DeserializationErrorHandler");

        Utils.setSSLProperties(home, props);

        String stateDir = home + File.separator + Constants.KafkaStreamsDir;
        props.setProperty(StreamsConfig.STATE_DIR_CONFIG, stateDir);

        Config config = ConfigManager.load();

        // This runs after the defaults above, so any key it writes replaces the value set earlier.
        net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.streams");


        log.info("building KafkaStreams with groupId=" + groupId);

        KafkaStreams kafkaStreams = new KafkaStreams(topology, props);

        kafkaStreams.setUncaughtExceptionHandler((t, e) -> {
            log.error("Uncaught exception: t=" + t, e);
        });

        // The instance is registered before start, so shutdown closes it even if start throws.
        streams.add(kafkaStreams);

        log.info("starting KafkaStreams with groupId=" + groupId);
        kafkaStreams.start();


        log.info("stream started");

        log.info("Started KafkaStreams " + kafkaStreams);
        System.out.println("Started KafkaStreams: " + kafkaStreams);

        return kafkaStreams;
    }


    public KafkaStreams connectNoGroup(String adjustedTopic, StreamsBuilder builder) {
        // Mixing this host's name into the hash gives each host its own application id, so every
        // host forms a separate consumer group and reads all partitions of the topic.
        String groupId = "grp-" + Hashing.murmur3_32()
                .hashBytes((adjustedTopic + "-" + net.nordarel.agent.common.Utils.getMyName()).getBytes());
        return connectNoGroup(adjustedTopic, groupId, builder);
    }

    /**
     * The topic only appears in the log message; the subscribed topics come from the builder's
     * topology.
     */
    public KafkaStreams connectNoGroup(String adjustedTopic, String groupId, StreamsBuilder builder) {
        log.info("Connecting kafka broadcast stream with groupId=" + groupId + " to topic " + adjustedTopic);
        return makeStreamInternal(groupId, builder);
    }


    public KafkaStreams connectAsPartOfGroup(String adjustedTopic, StreamsBuilder builder) {
        // Hashing the topic alone yields the same id on every host, so the instances share one
        // consumer group and split the topic's partitions between them.
        String groupId = "grp-" + Hashing.murmur3_32().hashBytes(adjustedTopic.getBytes()).toString();
        return connectAsPartOfGroup(adjustedTopic, groupId, builder);
    }

    public KafkaStreams connectAsPartOfGroup(String adjustedTopic, String groupId, StreamsBuilder builder) {
        log.info("Connecting kafka region stream with groupId=" + groupId + " to topic " + adjustedTopic);
        return makeStreamInternal(groupId, builder);
    }

}
