package net.nordarel.agent.watchdog;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;

import net.nordarel.agent.kafka.ConsumerFactory;
import net.nordarel.agent.kafka.TopicListener;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AutoRestartTest {

    /**
     * A listener that was never started has heard nothing since it was built: the silence check leaves
     * the agent healthy while the allowed silence is longer than that, and enters the unhealthy state
     * once it is shorter. With restartToUnhealthy the process keeps running after accept.
     */
    @Test
    void tooQuietListenerTriggersUnhealthyState() throws Exception {
        Config config = ConfigFactory.parseString(
                "nsg_connect = \"127.0.0.1:9092\"\nnetwork.name = \"net1\"\nkafka.use_ssl = false");
        AutoRestart autoRestart = new AutoRestart(true);
        TopicListener listener = new TopicListener("net1", "world",
                new ConsumerFactory("test-uuid", config), autoRestart, b -> { });

        // building the listener must not reach for the broker: reactor-kafka starts its polling threads
        // (named after the group, "reactive-kafka-agent-world-N") only when start() subscribes
        assertTrue(Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getName().startsWith("reactive-kafka")), "Kafka receiver started by the constructor");

        autoRestart.checkTooQuiet(listener, Duration.ofHours(1));
        assertFalse(autoRestart.restarting(), "quiet for less than allowed");

        Thread.sleep(20);
        autoRestart.checkTooQuiet(listener, Duration.ofMillis(5));
        assertTrue(autoRestart.restarting(), "quiet for longer than allowed");

        AutoRestart direct = new AutoRestart(true);
        direct.accept("x");
        assertTrue(direct.restarting());
    }
}
