/*
 * Finds a polling configuration that a device at a given address answers over SNMP. Candidates
 * come either from the named entries or from every configuration the manager holds. They are
 * ordered newest version first, with the name that last worked for this address moved to the head,
 * and each is tried by building a collector and sending one GET. The first candidate that answers
 * is remembered per address in a concurrent map and returned as a stub; if none answers, the
 * result is null.
 */
package net.nordarel.agent.polling_config;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DiscoverPollingConfig {

    private final Logger log;
    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * Maps an address to the name of the last configuration that answered; it is written only on
     * success and never removed here, so it survives failed discoveries.
     */
    private final Map<String, String> workingPollingConfigurationNames = new ConcurrentSkipListMap<>();
    private final long snmpTimeoutMs;
    private final int snmpRetries;

    public DiscoverPollingConfig(SnmpQueryManager snmp, PollingConfigurationManager pollingConfigurationManager,
                                 long snmpTimeoutMs, int snmpRetries)
    {
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.snmpTimeoutMs = snmpTimeoutMs;
        this.snmpRetries = snmpRetries;
        this.log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    @Nullable
    public PollingConfigStub discoverPollingConfig(String address, List<String> pollingConfigurations) {
        List<PollingConfiguration> configurations = Lists.newArrayList();
        for (String name : pollingConfigurations) {
            try {
                // skip names equal to the device address
                if (name.equalsIgnoreCase(address))
                    continue;
                PollingConfiguration pc = pollingConfigurationManager.getByName(name);
                configurations.add(pc);
            } catch (PollingConfigError ignored) {}
        }
        return discoverConfiguration(address, configurations);
    }

    @Nullable
    public PollingConfigStub discoverPollingConfig(String address) {
        // Copies the manager's values into a new list because discovery sorts and reorders it in
        // place. The copy also contains the built-in no-polling entry unless the cache was
        // cleared.
        return discoverConfiguration(address, Lists.newArrayList(pollingConfigurationManager.getPollingConfigurations()));
    }

    /**
     * Trial order is the cached working name first when it is among them, then the rest by
     * version, highest first. The sort is stable, so equal versions keep their given order. The
     * caller's list is sorted in place.
     */
    @Nullable
    private PollingConfigStub discoverConfiguration(String address, List<PollingConfiguration> configurations) {
        // try configurations by order from the most recent version to the oldest
        configurations.sort((o1, o2) -> Integer.compare(o2.getVersion(), o1.getVersion()));
        log.info(Utils.logPrefix(address, "trying to find working polling configuration out of " +
                configurations.stream().map(PollingConfiguration::getName).collect(Collectors.toList())));

        // try the last working configuration first
        if (workingPollingConfigurationNames.containsKey(address)) {
            String cachedName = workingPollingConfigurationNames.get(address);
            try {
                // Moved to the head only when it is one of the given configurations, so it is not
                // tried twice nor tried against the caller's choice.
                if (configurations.removeIf(pc -> pc.getName().equals(cachedName))) {
                    PollingConfiguration pc = pollingConfigurationManager.getByName(cachedName);
                    configurations.add(0, pc);
                }
            } catch (PollingConfigError ignored) {
            }
        }

        // The stream is lazy, so findFirst stops at the first configuration that answers and later
        // ones are never queried; each failed try may cost the full timeout and retries. Example:
        // versions 3, 2 and 1, with the cached name on version 1, are tried in the order 1, 3, 2.
        Optional<PollingConfigStub> workingOne = configurations.stream()
                .map(pc -> tryConfiguration(address, pc.getName()))
                .filter(Objects::nonNull)
                .findFirst();

        if (!workingOne.isPresent()) {
            log.warn(Utils.logPrefix(address, "Could not find working polling configuration for this device. " +
                    "Tried: " + configurations));
            // The cache is left unchanged when no configuration answers.
            return null;
        }

        // Stores the name reported by the stub, which is read from the collector's configuration
        // rather than taken from the name that was asked for.
        workingPollingConfigurationNames.put(address, workingOne.get().getName());
        return workingOne.get();
    }

    /**
     * Bypasses caching. Returns fresh data.
     */
    @Nullable
    private PollingConfigStub tryConfiguration(String address, String name) {
        SnmpCollector snmpCollector = usePollingConfig(address, name);
        if (trySnmp(snmpCollector)) {
            log.info(Utils.logPrefix(address, "Using snmp polling configuration: address=" + address + "; '" + name + "'"));
            PollingConfiguration pc = snmpCollector.getPollingConfiguration();
            PollingConfigStub stub = new PollingConfigStub();
            stub.setName(pc.getName());
            stub.setType("snmp");
            stub.setVersion(pc.getVersion());
            return stub;
        }
        return null;
    }

    /**
     * Any failure while resolving the name or building the collector falls back to the no-polling
     * configuration. A test query is still sent, and if it succeeds the stub reports the
     * no-polling name.
     */
    private SnmpCollector usePollingConfig(String address, String pcName) {
        log.info(Utils.logPrefix(address, "Trying polling configuration '" + pcName + "', " +
                "timeout=" + snmpTimeoutMs + " retries=" + snmpRetries));
        SnmpCollector collector;
        try {
            PollingConfiguration pc = pollingConfigurationManager.getByName(pcName);
            collector = new SnmpCollector(snmp, address, pc);
            collector.setRetries(snmpRetries);
            collector.setTimeout(snmpTimeoutMs);
        } catch (Exception e) {
            log.error(e.getMessage());
            collector = new SnmpCollector(snmp, address, PollingConfigurationManager.makeNoPollingConfig());
        }
        return collector;
    }

    /**
     * Sends a single GET for the sysObjectID OID. It counts as a success only when a value comes
     * back that is neither the timeout marker nor judged null by Utils.isNull; a missing entry in
     * the result map also counts as a failure.
     */
    private boolean trySnmp(SnmpCollector snmpCollector) {
        Stopwatch sw = Stopwatch.createStarted();
        OID sysObjectID = new OID(".1.3.6.1.2.1.1.2.0");
        Target target = snmpCollector.getTarget();
        // The target can be null, in which case the log lines use the label null.
        String targetName = target != null ? target.getAddress().toString() : "null";
        log.info(Utils.logPrefix(targetName, "Sending test query for " + sysObjectID + " to " + target));
        Map<OID, Variable> res = snmpCollector.execute(new GetQuery(sysObjectID));
        Variable var = res.get(sysObjectID);
        if (var == null) {
            log.warn(Utils.logPrefix(targetName, "Received null response in " + sw));
            return false;
        } else if (var.equals(SnmpQueryManager.timeout)) {
            log.warn(Utils.logPrefix(targetName, "Query has timed out in " + sw));
            return false;
        } else if (Utils.isNull(var)) {
            log.warn(Utils.logPrefix(targetName, "Received response=" + var + " in " + sw));
            return false;
        } else {
            log.warn(Utils.logPrefix(targetName, "Received response=" + var + " in " + sw));
            return true;
        }
    }
}
