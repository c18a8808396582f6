/*
 * Builds the SSL part of a Kafka client's Properties from a Typesafe Config tree under "kafka".
 * setSSLProperties is the entry point: it does nothing unless kafka.use_ssl is true, resolves the
 * keystore, truststore and ssl.private.location paths against a home directory, and copies every
 * setting under kafka.ssl into the properties. It then overwrites the store locations with
 * absolute paths and adds any passwords readPassword finds. Passwords come from environment
 * variables, system properties or files, and a password that is not found leaves its property
 * unset instead of failing.
 */
package net.nordarel.agent.kafka;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigValue;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

public class Utils {
    private static final Logger log = LoggerFactory.getLogger(Utils.class.getName());

    /**
     * Copies each leaf under parentPath into prop, keyed relative to parentPath, so
     * "kafka.ssl.ssl.keystore.location" lands as "ssl.keystore.location". Values are read as
     * strings, and a missing parentPath adds nothing.
     */
    private static void setProperties(Properties prop, Config config, String parentPath) {
        if (config.hasPath(parentPath)) {
            Config kafkaConf = config.getConfig(parentPath);
            for (Map.Entry<String, ConfigValue> ent : kafkaConf.entrySet()) {
                String path = ent.getKey();
                String value = kafkaConf.getString(path);
                prop.setProperty(path, value);
                log.info("    " + path + "=" + value);
            }
        }
    }

    /**
     * Throws IOException when the keystore or truststore file is absent. The password directory is
     * not checked here, because readPassword treats an unreadable file as no password.
     */
    static void setSSLProperties(Config config, String nw2home, Properties props) throws IOException {
        boolean useSsl = config.getBoolean("kafka.use_ssl");
        if (!useSsl)
            return;

        log.info("Kafka config: " + config.getConfig("kafka").root().render());
        String keystorePath = config.getString("kafka.ssl.ssl.keystore.location");
        String truststorePath = config.getString("kafka.ssl.ssl.truststore.location");
        String privatePath = config.getString("kafka.ssl.ssl.private.location");

        String absKeystorePath = makeAbsPath(nw2home, keystorePath);
        String absTruststorePath = makeAbsPath(nw2home, truststorePath);
        String absPrivatePath = makeAbsPath(nw2home, privatePath);
        log.info("SSL parameters for Kafka: ssl=true");
        if (!new File(absKeystorePath).exists()) {
            throw new IOException("Keystore file " + absKeystorePath + " does not exist");
        }
        if (!new File(absTruststorePath).exists()) {
            throw new IOException("Truststore file " + absTruststorePath + " does not exist");
        }

        // Must run before the two setProperty calls below, because it also copies the raw,
        // possibly relative store locations, and those have to be replaced by the absolute ones.
        setProperties(props, config, "kafka.ssl");

        props.setProperty("ssl.keystore.location", absKeystorePath);
        props.setProperty("ssl.truststore.location", absTruststorePath);

        String pwd = readPassword("KAFKA_SSL_KEYSTORE_PASSWORD", absPrivatePath, "keystore");
        if (pwd != null) {
            props.setProperty("ssl.keystore.password", pwd);
        }
        pwd = readPassword("KAFKA_SSL_TRUSTSTORE_PASSWORD", absPrivatePath, "truststore");
        if (pwd != null) {
            props.setProperty("ssl.truststore.password", pwd);
        }
        pwd = readPassword("KAFKA_SSL_KEY_PASSWORD", absPrivatePath, "key");
        if (pwd != null) {
            props.setProperty("ssl.key.password", pwd);
        }
    }

    /**
     * A relative path is joined to the home directory, e.g. home "/opt/agent" and "conf/ks.jks"
     * give "/opt/agent/conf/ks.jks"; an absolute path is returned unchanged.
     */
    private static String makeAbsPath(String nw2home, String path) {
        return Paths.get(path).isAbsolute() ? path : nw2home + File.separator + path;
    }

    private static void loadPassword(Properties props, String kafkaSslConfigName, String envVariableName, String objectName) {
        try {
            String passwordValue = System.getenv().get(envVariableName);
            if (passwordValue == null) {
                log.warn("Kafka " + objectName + " password is not defined in the environment (expected variable " + envVariableName + ")");
            } else {
                if (passwordValue.startsWith("file://")) {
                    URL url = new URL(passwordValue);
                    log.info("kafka " + objectName + " password: " + url);
                    String pwd = new String(Files.readAllBytes(Paths.get(url.getPath())));
                    props.setProperty(kafkaSslConfigName, pwd);
                } else {
                    props.setProperty(kafkaSslConfigName, passwordValue);
                    log.info("kafka " + objectName + " password set from the environment");
                }
            }
        } catch (IOException e) {
            log.error("kafka " + objectName + " password: " + e);
        }
    }

    @Nullable
    private static String readPassword(String envVariableName, String absPrivatePath, String objectName) {
        String pwdFilePath;
        log.info("kafka " + objectName + ": trying to find password");
        String passwordValue = System.getenv().get(envVariableName);
        try {
            if (passwordValue != null) {
                if (passwordValue.startsWith("file://")) {
                    URL url = new URL(passwordValue);
                    // Only the URL's path is kept, so any host part of the URL plays no role in
                    // which file is read.
                    pwdFilePath = url.getPath();
                } else {
                    log.info("kafka " + objectName + ": password set from the environment");
                    return passwordValue;
                }
            } else {
                String prop = System.getProperty(envVariableName);
                if (prop != null) {
                    log.info("kafka " + objectName + ": password set from system property " + envVariableName);
                    return prop;
                } else {
                    String prefixedProp = System.getProperty("ENV_" + envVariableName);
                    if (prefixedProp != null) {
                        log.info("kafka " + objectName + ": password set from system property with name ENV_" + envVariableName);
                        return prefixedProp;
                    }
                }
                pwdFilePath = absPrivatePath + File.separator + envVariableName.toLowerCase();
            }
            log.info("kafka " + objectName + ": checking if the password is in the file " + pwdFilePath);
            // Only the first line is returned, so the line terminator and any further lines never
            // become part of the password.
            List<String> lines = Files.readAllLines(Paths.get(pwdFilePath));
            if (lines.isEmpty()) {
                log.info("kafka " + objectName + ": file " + pwdFilePath + " exists but is empty; will try to open " + objectName + " w/o password");
                return null;
            }
            log.info("kafka " + objectName + ": password successfully loaded from file " + pwdFilePath);
            return lines.get(0);
        } catch (IOException e) {
            log.error(e);
        }
        log.warn("kafka " + objectName + ": will try to open " + objectName + " w/o password");
        return null;
    }
}
