package net.nordarel.agent.config;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigException;
import com.typesafe.config.ConfigFactory;
import com.typesafe.config.ConfigResolveOptions;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Source of application configuration which is able to track changes in configuration file, and yet make sure that
 * broken configuration never takes effect.
 */
public class ConfigManager implements Supplier<Config> {

    /**
     * Number of broken configuration files encountered since agent start
     */
    final public AtomicInteger brokenConfigCount = new AtomicInteger(0);

    /**
     * Last known good configuration
     */
    private final AtomicReference<Config> currentConfig = new AtomicReference<>();

    /**
     * Log target
     */
    private Logger log = null;


    /**
     * Loads configuration from the file named by the system property CONFIG. If a file called "nsgmon.conf"
     * exists in the same directory, its settings override those of the main file; a broken "nsgmon.conf" is
     * reported and ignored. If the main file is broken, the last good configuration is kept, or the error is
     * thrown when there is none yet.
     * <P>
     * Substitutions are resolved with the environment restored from ENV_ system properties; system properties
     * and the bundled application.conf are used as fallbacks.
     *
     * @return resolved merged configuration
     * @throws IllegalArgumentException if the configuration file does not exist
     */
    public Config load() {
        // If CONFIG is unset, new File(null) throws NullPointerException before the existence
        // check is reached.
        final String configFilePath = System.getProperty("CONFIG");
        File confFile = new File(configFilePath);
        if(!confFile.exists()) {
            throw new IllegalArgumentException("Configuration file " + configFilePath + " does not exist");
        }

        // The user override file must sit in the same directory as the main file, whatever that
        // file is named.
        File userConfigFile = confFile.toPath().resolveSibling("nsgmon.conf").toFile();

        // Starts empty, so a missing or unparsable nsgmon.conf adds nothing and the main file
        // alone decides.
        Config userConfig = ConfigFactory.empty();
        if(userConfigFile.exists()) {
            try {
                userConfig = ConfigFactory.parseFile(userConfigFile);
            } catch (ConfigException ce) {
                reportError("User configuration " + userConfigFile.toString() + " broken", ce);
                // A broken user file is counted but does not stop the load; the main file still
                // applies without the overrides.
                brokenConfigCount.incrementAndGet();
            }
        }

        Config mainConfig = null;
        try {
            mainConfig = ConfigFactory.parseFile(confFile);
        } catch (ConfigException ce) {
            // With no good configuration yet, the error propagates, so a broken file can never
            // become the first configuration.
            if(currentConfig.get() == null)
                throw ce;
            else {
                reportError(
                    "Main configuration " + confFile.toString() + " is broken. Continuing with existing config",
                    ce);
                brokenConfigCount.incrementAndGet();
                // Returns before currentConfig is touched, so the last good configuration stays in
                // effect.
                return currentConfig.get();
            }
        }

        Config nsgConf = ConfigFactory.parseResources("application.conf");
        Config sysProps = ConfigFactory.parseProperties(System.getProperties());
        Config restoredEnvironment = restoreEnvironment();

        // User settings override the main file. ENV_ values are substituted first with unresolved
        // paths allowed, so the rest can resolve against system properties and application.conf in
        // the final resolve(), which throws if anything is still unresolved.
        final Config config =
            userConfig
                .withFallback(mainConfig)
                .resolveWith(restoredEnvironment, ConfigResolveOptions.defaults().setAllowUnresolved(true))
                .withFallback(sysProps)
                .withFallback(nsgConf).resolve();

        // Stored only after the full merge and resolve succeeded, so a failed load leaves the
        // previous value in place.
        currentConfig.set(config);

        return config;
    }

    /**
     * Returns current configuration
     */
    @Override
    public Config get() {
        // The first call triggers the initial load, which throws if the main file is broken.
        if(currentConfig.get() == null)
            return load();
        else
            return currentConfig.get();
    }

    /**
     * Replaces logger supplier
     * @param logSupplier logger supplier with logger name as a parameter target
     */
    public void setLogProvider(Function<String, Logger> logSupplier) {
        // Frame 0 is this method, so the logger is named after ConfigManager.
        log = logSupplier.apply(new Throwable().getStackTrace()[0].getClassName());
    }

    /**
     * Report error to console or logger, if logger have already been assigned via setLogProvider
     * @param msg Error message
     * @param t Thrown
     */
    private void reportError(String msg, Throwable t) {
        if(log != null)
            log.error(msg, t);
        else
            System.err.println(msg + t.toString());
    }


    /**
     * Scans system properties for properties prefixed with 'ENV_'; adds them to configuration object. This method
     * lets the same configuration file have both inclusion of environment variables, and full property override.
     *
     * @return Configuration object
     */
    public static Config restoreEnvironment() {
        // parseMap treats keys as paths, so a key containing dots becomes a nested setting.
        final Map<String, String> values = new TreeMap<>();
        Enumeration<?> names = System.getProperties().propertyNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            if (name.startsWith("ENV_")) {
                String value = System.getProperty(name);
                // Null, empty and MISSING: values are skipped so they never override real
                // settings.
                if (value == null || value.startsWith("MISSING:") || value.isEmpty())
                    continue;
                // Every "ENV_" in the name is removed: ENV_HOME becomes HOME, and ENV_A_ENV_B
                // becomes A_B.
                String configPath = name.replace("ENV_", "");
                values.put(configPath, value);
            }
        }
        return ConfigFactory.parseMap(values);
    }
}
