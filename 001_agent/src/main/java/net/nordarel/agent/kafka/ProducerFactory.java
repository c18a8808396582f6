/*
 * Builds Kafka producers with the bootstrap address, a unique client id, the given serializers,
 * SSL settings and overrides from the "kafka.producer" section. start and shutdown do nothing.
 * onCompletion matches Kafka's send-callback signature and only logs failures.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class ProducerFactory {
	private static final Logger log = LoggerFactory.getLogger(ProducerFactory.class.getName());
	/**
	 * Separate from ConsumerFactory's counter, so a producer and a consumer can get the same
	 * client id.
	 */
	private static final AtomicInteger seq = new AtomicInteger(0);
	private final String uuid;
	private final String home;
	private final String areaName;
	private final String connectString;

	public ProducerFactory(String uuid, String home, String areaName, String connectString) {
		this.uuid = uuid;
		this.home = home;
		this.areaName = areaName;
		this.connectString = connectString;
	}

	/**
	 * Successful sends have a null exception and are ignored. Metadata may be null on failure, so
	 * the topic is logged only when it is present.
	 */
	public static void onCompletion(RecordMetadata metadata, Exception exception) {
		if (exception != null) {
			if (metadata != null)
				log.error("Producer error, topic=" + metadata.topic(), exception);
			else
				log.error("Producer error: ", exception);
		}
	}

	public void start() {
	}

	public <K, V> Producer<K, V> make(Config config, Class sk, Class<? extends Serializer> sv) {
		Properties props = new Properties();
		props.setProperty("bootstrap.servers", connectString);
		props.setProperty("client.id", this.uuid + "-" + seq.incrementAndGet());
		props.setProperty("key.serializer", sk.getName());
		props.setProperty("value.serializer", sv.getName());
		try {
			// As with consumers, an SSL setup failure exits the process with status -1.
			Utils.setSSLProperties(config, home, props);
		} catch (IOException e) {
			net.nordarel.agent.common.Utils.dualLogErr(log, "Can not initialize Kafka consumer: " + e);
			System.exit(-1);
		}
		net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.producer");
		// The logged "clientId" is the area name, not the client.id set above.
		log.info("Creating KafkaProducer with clientId=" + areaName + ", keys=" + sk + ", values=" + sv);
		return new KafkaProducer<K, V>(props);
	}

	public void shutdown() {
	}

}
