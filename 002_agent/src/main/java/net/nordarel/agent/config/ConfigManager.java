/*
 * Builds the agent configuration from three merged sources: the file named by the CONFIG system
 * property, then the classpath application.conf, then all JVM system properties, with a key in an
 * earlier source winning over the same key in a later one.
 */
package net.nordarel.agent.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;

import java.io.File;

public class ConfigManager {

    public static Config load() {
        // If CONFIG is unset this is null, and the File constructor then throws
        // NullPointerException before the existence check below runs.
        String configFilePath = System.getProperty("CONFIG");

        File confFile = new File(configFilePath);

        if ( !confFile.exists() )
            throw new IllegalArgumentException("Configuration file "+configFilePath+" does not exist");

        Config parsedConfig = ConfigFactory.parseFile(confFile);
        Config nsgConf = ConfigFactory.parseResources("application.conf");
        Config sysProps = ConfigFactory.parseProperties(System.getProperties());

        // The first pass resolves substitutions against an empty source and allows unresolved ones
        // to remain, and the final resolve() then looks those up inside the merged tree itself.
        return parsedConfig
                .withFallback(nsgConf)
                .withFallback(sysProps)
                .resolveWith(ConfigFactory.empty(), ConfigResolveOptions.defaults().setAllowUnresolved(true)).resolve();
    }


}
