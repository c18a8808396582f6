/*
 * Runs the agent as a separate process through bin/agent, with a config that turns SSL on and
 * points nsg_connect at the broker's SSL listener. The test talks to it through ServerStandIn, a
 * client that uses the same stores. One test expects the started agent to publish a status record
 * and to answer a command. The other expects a keystore path that does not exist to end the
 * process with a message naming the absolute path, and with no STARTED. The broker is brought up
 * once, before either test.
 */
package net.nordarel.agent.kafka;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.TestEnv;
import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The agent started by bin/agent with kafka.use_ssl = true, against the broker's SSL listener. */
class SslStartTest {
    /**
     * Bootstrap of the SSL listener, used both in the agent's nsg_connect and by the test-side
     * client.
     */
    private static final String SSL_BOOTSTRAP = "127.0.0.1:9094";
    /**
     * The keystores, truststore and private password files set up for the broker, under the
     * project root.
     */
    private static final Path SSL = TestEnv.ROOT.resolve("run/kafka/ssl");
    /** SSL as seen from an agent's HOME, target/test-agents/<name>-<area>/home: relative paths are made absolute against HOME. */
    private static final Path SSL_FROM_HOME = TestEnv.ROOT.resolve("target/test-agents/x/home").relativize(SSL);

    @BeforeAll
    static void broker() {
        TestEnv.kafka();   // with its SSL listener and the stores under run/kafka/ssl
    }

    /**
     * Builds the agent's HOCON config with the truststore and password directory given relative to
     * HOME, so the agent's own path resolution is exercised. The keystore path comes from the
     * caller, which lets one test name a file that does not exist. The paths are quoted so that
     * slashes parse inside HOCON.
     */
    private static String sslConfig(String keystore) {
        return "nsg_connect = \"" + SSL_BOOTSTRAP + "\"\nkafka.use_ssl = true\nkafka.ssl.security.protocol = SSL\n"
                + "kafka.ssl.ssl.keystore.location = \"" + keystore + "\"\n"
                + "kafka.ssl.ssl.truststore.location = \"" + SSL_FROM_HOME.resolve("truststore.jks") + "\"\n"
                + "kafka.ssl.ssl.private.location = \"" + SSL_FROM_HOME.resolve("private") + "\"";
    }

    @Test
    void agentOverSslSendsStatusAndTakesCommands() throws Exception {
        // The test-side client gets absolute paths and reads its passwords from the same files the
        // agent reads, so both sides hold the same credentials.
        Properties ssl = new Properties();
        ssl.setProperty("security.protocol", "SSL");
        ssl.setProperty("ssl.keystore.location", SSL.resolve("client.keystore.jks").toString());
        ssl.setProperty("ssl.truststore.location", SSL.resolve("truststore.jks").toString());
        for (String s : List.of("keystore", "truststore", "key")) {
            ssl.setProperty("ssl." + s + ".password", Files.readString(SSL.resolve("private/kafka_ssl_" + s + "_password")));
        }
        TestEnv.AgentProcess agent = new TestEnv.AgentProcess("ssl",
                sslConfig(SSL_FROM_HOME.resolve("client.keystore.jks").toString()));
        try (agent; ServerStandIn server = new ServerStandIn(SSL_BOOTSTRAP, agent.area, agent.region, ssl);
             ServerStandIn.Watcher status = server.watch("nsg-status");
             ServerStandIn.Watcher answers = server.watch("command-responses", "command-responses.pb")) {
            // 90 s covers the process start and the SSL handshakes; if STARTED never appears, the
            // agent's output is shown.
            assertTrue(agent.awaitOutput("STARTED", Duration.ofSeconds(90)), agent.output());

            // the producers: a status record
            List<Object> records = status.poll(Duration.ofSeconds(30), 1);
            assertEquals(1, records.size(), agent.output());
            // The status record is JSON text, and a started agent reports itself as not offline.
            assertTrue(((String) records.get(0)).contains("\"offline\":false"), records.toString());

            // the reactive consumers: a command read and answered
            server.send(ServerStandIn.command(42, "no-such-command", List.of(), null));
            List<Object> answer = answers.poll(Duration.ofSeconds(30), 1);
            assertEquals(1, answer.size(), agent.output());
            assertTrue(answer.get(0).toString().contains("Unknown command 'no-such-command'"), answer.toString());
        }
    }

    @Test
    void missingKeystoreStopsTheStartWithItsMessage() throws Exception {
        try (TestEnv.AgentProcess agent = new TestEnv.AgentProcess("nokeystore", sslConfig("missing.jks"))) {
            // The expected text shows that the relative missing.jks was resolved against the
            // agent's HOME inside its directory.
            String message = "Keystore file " + agent.dir.resolve("home/missing.jks") + " does not exist";
            assertTrue(agent.awaitOutput(message, Duration.ofSeconds(60)), agent.output());
            // waitFor returns true only if the process exited on its own within 30 s.
            assertTrue(agent.process.waitFor(30, TimeUnit.SECONDS), agent.output());
            assertFalse(agent.output().contains("STARTED"));
        }
    }
}
