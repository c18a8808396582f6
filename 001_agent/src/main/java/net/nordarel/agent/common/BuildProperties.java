/*
 * Reads build metadata from the "build.properties" classpath resource and formats it into version
 * strings. Every getter loads the resource again through getBuildProperties, so nothing is cached
 * between calls.
 */
package net.nordarel.agent.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class BuildProperties {
    private static final Logger log = LoggerFactory.getLogger(BuildProperties.class.getName());

    // getBuildProperties: INTERNAL FUNCTION
    private static Properties getBuildProperties() {
        Properties prop = new Properties();
        try (InputStream resourceStream = BuildProperties.class.getClassLoader().getResourceAsStream("build.properties")) {
            prop.load(resourceStream);
        } catch (IOException e) {
            log.error("can't read resource file \"build.properties\"");
        }catch (NullPointerException e) {
            // build.properties resource is missing
            prop = new Properties();
            prop.setProperty("version","0.0.0");
            prop.setProperty("revision", "");
        }
        return prop;
    }

    public static String getVersion() {
        Properties prop = getBuildProperties();
        String version = prop.getProperty("version");
        // A missing key gives "?" here and in the revision and timestamp getters.
        return version != null ? version : "?";
    }

    public static String getRevision() {
        Properties prop = getBuildProperties();
        String revision = prop.getProperty("revision");
        return revision != null ? revision : "?";
    }

    public static String getBuildTimestamp() {
        Properties prop = getBuildProperties();
        String timestamp = prop.getProperty("timestamp");
        return timestamp != null ? timestamp : "?";
    }

    public static String getNsgVersion() {
        // Joins version and build timestamp with "/", e.g. "1.4.2" and "20240101" give
        // "1.4.2/20240101".
        return String.format("%s/%s", getVersion(), getBuildTimestamp());
    }

    public static String getBuildId() {
        // Joins version and revision with "-", e.g. "1.4.2-ab12"; with no resource this is
        // "0.0.0-".
        return String.format("%s-%s", getVersion(), getRevision());
    }

    public static String getDownVersion() {
        // Unlike the other getters this returns null, not "?", when the key is absent.
        return getBuildProperties().getProperty("getdown_version");
    }
}
