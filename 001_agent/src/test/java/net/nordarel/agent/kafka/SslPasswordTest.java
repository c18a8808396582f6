/*
 * Checks how Utils.setSSLProperties fills Kafka client properties from a Typesafe config that has
 * kafka.use_ssl on. Each of the three store passwords is taken first from a system property of its
 * name, then from the same name prefixed ENV_, and last from a file under the private location
 * named after the lowercased name. Relative store locations are resolved against the HOME
 * directory passed in. The single test sets its sources, checks the result, removes some sources
 * and checks again, and the finally block removes every property it set.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Utils.setSSLProperties: where each SSL password comes from, and in which order. */
class SslPasswordTest {
    private static final String KS = "KAFKA_SSL_KEYSTORE_PASSWORD", TS = "KAFKA_SSL_TRUSTSTORE_PASSWORD",
            KEY = "KAFKA_SSL_KEY_PASSWORD";

    @Test
    void systemPropertyBeatsEnvPrefixedPropertyBeatsPrivateFile(@TempDir Path home) throws Exception {
        // assumeTrue skips the test rather than failing it, because a real variable would make
        // every expected value below wrong.
        for (String v : new String[]{KS, TS, KEY}) {   // the environment variable would win over all
            assumeTrue(System.getenv(v) == null, v + " is set in the environment");
        }
        // Empty store files are enough, since only the produced properties are checked.
        Files.createFile(home.resolve("ks.jks"));
        Files.createFile(home.resolve("ts.jks"));
        Files.createDirectories(home.resolve("private"));
        for (String v : new String[]{KS, TS, KEY}) {
            // Each file is named like kafka_ssl_key_password and ends in a newline, while the
            // assertions expect the value without that newline.
            Files.writeString(home.resolve("private").resolve(v.toLowerCase()), "file-" + v + "\n");
        }
        // relative locations, made absolute against HOME
        Config config = ConfigFactory.parseString("kafka.use_ssl = true\nkafka.ssl.security.protocol = SSL\n"
                + "kafka.ssl.ssl.keystore.location = ks.jks\nkafka.ssl.ssl.truststore.location = ts.jks\n"
                + "kafka.ssl.ssl.private.location = private");
        try {
            System.setProperty(KS, "prop-ks");
            System.setProperty("ENV_" + KS, "env-ks");
            System.setProperty("ENV_" + TS, "env-ts");
            Properties p = new Properties();
            // Passing home as HOME is what turns ks.jks into home/ks.jks in the assertions below.
            Utils.setSSLProperties(config, home.toString(), p);
            assertEquals("prop-ks", p.getProperty("ssl.keystore.password"));
            assertEquals("env-ts", p.getProperty("ssl.truststore.password"));
            assertEquals("file-" + KEY, p.getProperty("ssl.key.password"));
            // Keys under kafka.ssl arrive with that prefix dropped, so kafka.ssl.security.protocol
            // becomes security.protocol.
            assertEquals("SSL", p.getProperty("security.protocol"));
            assertEquals(home + "/ks.jks", p.getProperty("ssl.keystore.location"));
            assertEquals(home + "/ts.jks", p.getProperty("ssl.truststore.location"));

            // no source at all: the password stays unset, not empty
            System.clearProperty(KS);
            System.clearProperty("ENV_" + KS);
            System.clearProperty("ENV_" + TS);
            // With its file also gone, the keystore password has no source left, while the
            // truststore falls through from the cleared ENV_ property to its file.
            Files.delete(home.resolve("private").resolve(KS.toLowerCase()));
            p = new Properties();
            Utils.setSSLProperties(config, home.toString(), p);
            // assertNull separates a key that is absent from one set to an empty string.
            assertNull(p.getProperty("ssl.keystore.password"));
            assertEquals("file-" + TS, p.getProperty("ssl.truststore.password"));
        } finally {
            // Only the properties this test set are removed; @TempDir disposes of the files.
            for (String v : new String[]{KS, "ENV_" + KS, "ENV_" + TS}) {
                System.clearProperty(v);
            }
        }
    }
}
