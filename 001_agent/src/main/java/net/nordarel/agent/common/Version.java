/*
 * Reports build version and revision from the classpath resource build.properties, reloading it on
 * every getter call with no caching.
 */
package net.nordarel.agent.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class Version {

    private static final Logger log = LoggerFactory.getLogger(Version.class.getName());

    /**
     * A missing resource yields a null stream, which load rejects with NullPointerException;
     * try-with-resources skips closing a null stream, so control reaches the default branch.
     */
    private static Properties getBuildProperties() {
        Properties prop = new Properties();
        try (InputStream resourceStream = Version.class.getClassLoader().getResourceAsStream("build.properties")) {
            prop.load(resourceStream);
        } catch (IOException e) {
            // Keys may be missing after a read error, so the getters then return "?".
            log.error("can't read resource file \"build.properties\"");
        } catch (NullPointerException e) {
            // resource not found: fall back to default build info
            prop = new Properties();
            prop.setProperty("version", "0.0.0");
            prop.setProperty("revision", "");
        }
        return prop;
    }

    public static String getVersion() {
        Properties prop = getBuildProperties();
        String version = prop.getProperty("version");
        return version != null ? version : "?";
    }

    public static String getRevision() {
        Properties prop = getBuildProperties();
        String revision = prop.getProperty("revision");
        return revision != null ? revision : "?";
    }

    /**
     * Reads the file twice; version 1.2.3 with revision abc gives 1.2.3-abc, while a missing file
     * gives 0.0.0-.
     */
    public static String getBuildId() {
        return String.format("%s-%s", getVersion(), getRevision());
    }


}
