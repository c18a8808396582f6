/*
 * Loads named polling configurations from a Typesafe Config tree, keeps the valid ones in a
 * name-keyed map beside a built-in no-polling entry, and answers lookups by name. readFromConfig
 * builds a fresh map and swaps it in only when it is complete, so readers see either the old set
 * or the new one.
 */
package net.nordarel.agent.polling_config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class PollingConfigurationManager {
    private static final String POLLING_CONFIGURATIONS_PATH = "network.polling";
    public static final String NO_POLLING = "no polling";
    private final Logger log;

    // name -> pc
    private Map<String, PollingConfiguration> pollingConfigurations = null;

    private final List<String> errors = Lists.newArrayList();

    public PollingConfigurationManager(Config config) {
        this.log = LoggerFactory.getLogger(this.getClass().getName());
        readFromConfig(config);
    }

    public void readFromConfig(Config config) {
        Map<String, PollingConfiguration> newPc = new ConcurrentHashMap<>();
        // Put in first, so a configured section named no polling that passes validation replaces
        // it.
        newPc.put(NO_POLLING, makeNoPollingConfig());
        // Typesafe Config throws when the network.polling path is missing, which leaves the
        // previous map in place.
        Config pollingConfigs = config.getConfig(POLLING_CONFIGURATIONS_PATH);
        for (String name : pollingConfigs.root().keySet()) {
            PollingConfiguration pc = makeFromConfig(name, pollingConfigs.getConfig(name));
            // Invalid entries are dropped after validate has logged the reason.
            if (validate(pc))
                newPc.put(pc.getName(), pc);
        }

        if (Utils.getDebugLevel() > 0) {
            log.info("Loaded " + newPc.size() + " polling configurations: ");
            for (String name : newPc.keySet())
                log.info("    " + newPc.get(name));
        }

        this.pollingConfigurations = newPc;
    }

    @NotNull
    public static PollingConfiguration makeNoPollingConfig() {
        PollingConfiguration noPolling = new PollingConfiguration();
        noPolling.setName(NO_POLLING);
        noPolling.setProtocol("snmp");
        noPolling.setVersion(2);
        noPolling.setPassword("");
        noPolling.setEnablePolling(false);
        return noPolling;
    }

    @VisibleForTesting
    public PollingConfiguration makeFromConfig(String name, Config scconfig) {
        PollingConfiguration pc = new PollingConfiguration();
        pc.setName(name);
        if (scconfig.hasPath("protocol"))
            pc.setProtocol(scconfig.getString("protocol"));
        if (scconfig.hasPath("version"))
            pc.setVersion(scconfig.getInt("version"));

        if (scconfig.hasPath("community"))
            pc.setPassword(scconfig.getString("community"));

        if (scconfig.hasPath("secLevel"))
            pc.setSecLevel(scconfig.getString("secLevel"));
        if (scconfig.hasPath("auth"))
            pc.setAuth(scconfig.getString("auth"));
        if (scconfig.hasPath("user"))
            pc.setUser(scconfig.getString("user"));
        if (scconfig.hasPath("password"))
            pc.setPassword(scconfig.getString("password"));

        pc.setEnablePolling(!pc.getPassword().isEmpty());
        return pc;
    }

    /**
     * Only version 3 entries are checked: auth must be md5 or sha and secLevel must be one of the
     * three listed levels, both ignoring case. So auth SHA with secLevel AuthPriv passes, while
     * the empty default auth fails. Entries of any other version always pass.
     */
    boolean validate(PollingConfiguration pc) {
        if (pc.getVersion() == 3) {
            String auth = pc.getAuth().toLowerCase();
            if (!auth.equals("md5") && !auth.equals("sha")) {
                String message = "Invalid authentication method '" + pc.getAuth() + "'";
                log.error(message);
                return false;
            }

            String secLevel = pc.getSecLevel().toLowerCase();
            switch (secLevel) {
                case "noauthnopriv":
                case "authnopriv":
                case "authpriv":
                    break;
                default:
                    String message = "Invalid security level '" + pc.getSecLevel() + "'";
                    log.error(message);
                    return false;
            }
        }

        return true;
    }

    /**
     * Empties the current map, including the no-polling entry, until the next readFromConfig;
     * until then getByName throws for every non-empty name.
     */
    public void clearCache() {
        this.pollingConfigurations.clear();
    }

    public Collection<PollingConfiguration> getPollingConfigurations() {
        // Returns a live view of the current map's values. A later readFromConfig swaps in a new
        // map, and a view taken earlier keeps showing the old one.
        return this.pollingConfigurations.values();
    }

    /**
     * Throws error when name not found
     */
    @NotNull
    public PollingConfiguration getByName(String confName) throws PollingConfigError {
        if (confName == null || confName.isEmpty())
            return makeNoPollingConfig();

        PollingConfiguration pc = this.pollingConfigurations.get(confName);
        if (pc == null)
            throw new PollingConfigError("Undefined polling configuration '" + confName + "'");

        return pc;
    }

}
