/*
 * Builds Kafka consumers from the agent's Config. Each one gets the shared bootstrap address, a
 * unique client id, a group id, SSL settings and overrides from the "kafka.consumer" section. The
 * deprecated make returns a plain KafkaConsumer. The reactive methods return a Flux of records for
 * one topic and differ only in how values are deserialized. Every reactive receiver adds the size
 * of each partition assignment to a counter that is shared per factory.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.time.Duration;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.kafka.serdes.ProtoBufDeserializer;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

import reactor.core.publisher.Flux;
import reactor.kafka.receiver.KafkaReceiver;
import reactor.kafka.receiver.ReceiverOptions;
import reactor.kafka.receiver.ReceiverRecord;

public class ConsumerFactory {
	/**
	 * Static, so client ids stay distinct across all factories in the JVM: uuid-1, uuid-2 and so
	 * on.
	 */
	private static final AtomicInteger seq = new AtomicInteger(0);
	private final Logger log;
	private final String uuid;
	private final Config config;
	private final String home;
	private final String areaName;
	private final String connectString;
	/**
	 * Grows by the number of partitions at every assignment and is never lowered on revoke, so it
	 * counts assignments over time, not partitions currently held.
	 */
	private final AtomicLong kafkaPartitionAssignmentCount = new AtomicLong();

	public ConsumerFactory(String uuid, Config config) {
		this.uuid = uuid;
		this.config = config;
		// Read from the HOME system property, not the environment, and passed to the SSL setup.
		home = System.getProperty("HOME");
		// Used only in log messages.
		areaName = NSGZooKeeperPathSanitizer.sanitize(config.getString("network.name"));
		this.connectString = config.getString("nsg_connect");
		log = LoggerFactory.getLogger(getClass().getName(), "kafka.log");
	}

	@Deprecated
	public <K, V> Consumer<K, V> make(Config config, String groupId, Class sk, Class<? extends Deserializer> sv) {
		Properties props = new Properties();
		props.setProperty("bootstrap.servers", connectString);
		props.setProperty("client.id", this.uuid + "-" + seq.incrementAndGet());
		props.setProperty("group.id", groupId);
		props.setProperty("key.deserializer", sk.getName());
		props.setProperty("value.deserializer", sv.getName());
		try {
			// Failing to set up SSL ends the whole process with status -1.
			Utils.setSSLProperties(config, home, props);
		} catch (IOException e) {
			net.nordarel.agent.common.Utils.dualLogErr(log, "Can not initialize Kafka consumer: " + e);
			System.exit(-1);
		}
		// Config overrides are applied after the fixed settings above.
		net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.consumer");
		// The logged "clientId" is the area name; the real client.id is uuid-seq.
		log.info("Creating KafkaConsumer with clientId=" + this.areaName + ", keys=" + sk + ", values=" + sv);
		return new KafkaConsumer<K, V>(props);
	}

	public <K, V> Flux<ReceiverRecord<K, V>> makeProtoBufReactive(String groupID, String topic, Class sk, Class pbClass) {
		Properties ps = makeProperties(config, groupID);
		// Records the protobuf class name under a custom property, next to ProtoBufDeserializer as
		// value deserializer.
		ps.setProperty("nsg.protobuf.deserialize", pbClass.getName());

		ps.setProperty("key.deserializer", sk.getName());
		ps.setProperty("value.deserializer", ProtoBufDeserializer.class.getName());
		return make(groupID, ps, topic);
	}

	public <K, V> Flux<ReceiverRecord<K, V>> makeReactive(String groupID, String topic, Class sk,
														  Class<? extends Deserializer> sv) {
		Properties ps = makeProperties(config, groupID);
		ps.setProperty("key.deserializer", sk.getName());
		ps.setProperty("value.deserializer", sv.getName());
		return make(groupID, ps, topic);
	}

	private <K, V> Flux<ReceiverRecord<K, V>> make(String groupID, Properties props, String topic) {
		// The receiver does not poll until the returned Flux is subscribed. Acknowledged offsets
		// are committed every second.
		return KafkaReceiver.create(ReceiverOptions.<K, V>create(props)
				.addAssignListener(parts -> {
					log.info(groupID + " partitions assigned: " + parts);
					kafkaPartitionAssignmentCount.addAndGet(parts.size());
				})
				.addRevokeListener(parts -> {
					log.info(groupID + " partitions revoked: " + parts);
				})
				.commitInterval(Duration.ofSeconds(1))
				.subscription(Collections.singleton(topic))).receive();
	}

	/**
	 * Builds the common settings shared by both reactive methods. The caller adds the key and
	 * value deserializers afterwards.
	 */
	private Properties makeProperties(Config config, String groupId) {
		Properties props = new Properties();
		log.info("Creating KafkaConsumer with clientId=" + this.areaName);
		props.setProperty("bootstrap.servers", connectString);
		props.setProperty("client.id", this.uuid + "-" + seq.incrementAndGet());
		props.setProperty("group.id", groupId);
		try {
			Utils.setSSLProperties(config, home, props);
		} catch (IOException e) {
			net.nordarel.agent.common.Utils.dualLogErr(log, "Can not initialize Kafka consumer: " + e);
			System.exit(-1);
		}
		net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.consumer");
		return props;
	}

	public long getKafkaPartitionAssignmentCount() {
		return kafkaPartitionAssignmentCount.get();
	}
}
