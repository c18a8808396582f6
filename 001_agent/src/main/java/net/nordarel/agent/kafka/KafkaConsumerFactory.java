/*
 * Builds Kafka consumers for the agent. Each call to make assembles connection, identity, group
 * and deserializer settings, and then adds SSL settings read from the agent home directory. It
 * then applies the "kafka.consumer" section of the loaded configuration before constructing the
 * consumer. A failure to read the SSL settings ends the process instead of returning a consumer.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;

import java.io.IOException;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

import static org.apache.kafka.clients.consumer.ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.CLIENT_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.GROUP_ID_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG;
import static org.apache.kafka.clients.consumer.ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG;

public class KafkaConsumerFactory implements ConsumerFactory {
    /**
     * Static, so one counter is shared by every factory instance in the process, and client ids
     * stay distinct even when two factories use the same uuid.
     */
    private static final AtomicInteger seq = new AtomicInteger(0);

    private final Logger log;

    private final String uuid;
    private final String home;
    private final String areaName;
    private final String connectString;

    public KafkaConsumerFactory(String uuid, String home, String areaName, String connectString) {
        this.uuid = uuid;
        this.home = home;
        this.areaName = areaName;
        this.connectString = connectString;

        this.log = LoggerFactory.getLogger(getClass().getName(), "kafka.log");
    }

    @Override
    public <K, V> KafkaConsumer<K, V> make(String groupId, Class sk, Class<? extends Deserializer> sv) {
        Properties props = new Properties();

        props.setProperty(BOOTSTRAP_SERVERS_CONFIG, connectString);
        // Each call takes the next counter value; for example, uuid "a1" gives "a1-1" on the first
        // call and "a1-2" on the second.
        props.setProperty(CLIENT_ID_CONFIG, uuid + "-" + seq.incrementAndGet());

        props.setProperty(GROUP_ID_CONFIG, groupId);
        props.setProperty(KEY_DESERIALIZER_CLASS_CONFIG, sk.getName());
        props.setProperty(VALUE_DESERIALIZER_CLASS_CONFIG, sv.getName());

        try {
            Utils.setSSLProperties(home, props);
        } catch (IOException e) {
            net.nordarel.agent.common.Utils.dualLogErr(log, "Can not initialize Kafka consumer: " + e);
            // Exits the process with status -1, so in this case make neither returns nor throws.
            System.exit(-1);
        }

        // Loaded again on every call, after the fixed and SSL settings are already in props.
        Config config = ConfigManager.load();
        net.nordarel.agent.common.Utils.setProperties(props, config, "kafka.consumer");

        log.info("Creating KafkaConsumer with clientId=" + areaName + ", keys=" + sk + ", values=" + sv);
        return new KafkaConsumer<>(props);
    }
}
