/*
 * Finds which configured SNMP polling configuration a device actually answers to. The candidates
 * come either from a list of names or from every configuration the manager knows. They are tried
 * newest version first, and the one that worked last time for the same address is tried before the
 * rest. Each candidate gets a collector with this object's timeout and retries, and one test GET
 * of sysObjectID is sent through it. The first configuration that returns a usable value is
 * reported as a stub and remembered per address in a map shared by all calls on this object.
 */
package net.nordarel.agent.polling_config;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Lists;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.stream.Collectors;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;

public class DiscoverPollingConfig {
    private final Logger                    log;
    private final SnmpQueryManager          snmp;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * Maps a device address to the name of the configuration that last answered for it. The map is
     * concurrent so discoveries for different addresses can run side by side. Entries are only
     * added or overwritten, never removed, so a failed discovery keeps the old name.
     */
    private final Map<String, String>       workingPollingConfigurationNames    = new ConcurrentSkipListMap<>();
    private final Duration                  snmpTimeout;
    private final int                       snmpRetries;

    public DiscoverPollingConfig(final SnmpQueryManager snmp, final PollingConfigurationManager pollingConfigurationManager, final Duration snmpTimeout, final int snmpRetries) {
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.snmpTimeout = snmpTimeout;
        this.snmpRetries = snmpRetries;

        log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    @Nullable
    public PollingConfigStub discoverPollingConfig(final String address, final List<String> pollingConfigurations) {
        // Names equal to the address, compared ignoring case, are skipped. Names the manager
        // cannot resolve are dropped silently, so an empty or fully unknown list reaches
        // discoverConfiguration empty, which then returns null.
        final List<PollingConfiguration> configurations = Lists.newArrayList();

        for (final String name : pollingConfigurations) {
            try {
                if (name.equalsIgnoreCase(address))
                    continue;
                final PollingConfiguration pc = pollingConfigurationManager.getByName(name);
                configurations.add(pc);
            } catch (final PollingConfigError pollingConfigError) {
                // do nothing
            }
        }

        return discoverConfiguration(address, configurations);
    }

    @Nullable
    public PollingConfigStub discoverPollingConfig(final String address) {
        // The manager's configurations are copied into a new list because discoverConfiguration
        // sorts and edits the list in place.
        return discoverConfiguration(address, Lists.newArrayList(pollingConfigurationManager.getPollingConfigurations()));
    }

    @Nullable
    private PollingConfigStub discoverConfiguration(final String address, final List<PollingConfiguration> configurations) {
        // Sorts descending by version, so versions 1, 3, 2 are tried as 3, 2, 1.
        configurations.sort((o1, o2) -> Integer.compare(o2.getVersion(), o1.getVersion())); // latest version first
        log.info(Utils.logPrefix(address,
                "trying to find working polling configuration out of " + configurations.stream().map(PollingConfiguration::getName).collect(Collectors.toList())));

        // If we already discovered polling configuration for this address and it is among these, try to use it first.
        if (workingPollingConfigurationNames.containsKey(address)) {
            final String cachedName = workingPollingConfigurationNames.get(address);
            try {
                // The cached name is moved to the front only if it is among this call's
                // candidates. If the lookup by name then fails, the removed entry stays out of
                // this run.
                if (configurations.removeIf(configuration -> configuration.getName().equals(cachedName))) {
                    final PollingConfiguration pc = pollingConfigurationManager.getByName(cachedName);
                    configurations.add(0, pc);
                }
            } catch (final PollingConfigError pollingConfigError) {
                // do nothing
            }
        }

        // The stream is lazy and findFirst stops at the first configuration that answers, so later
        // candidates are never probed. Each failed probe can cost up to the collector's full wait
        // time.
        final Optional<PollingConfigStub> workingOne = configurations.stream()
                .map(configuration -> tryConfiguration(address, configuration.getName()))
                .filter(Objects::nonNull).findFirst();
        if (!workingOne.isPresent()) {
            log.warn(Utils.logPrefix(address, "Could not find working polling configuration for this device. Tried: " + configurations));
            return null;
        }

        workingPollingConfigurationNames.put(address, workingOne.get().getName());

        return workingOne.get();
    }

    @Nullable
    private PollingConfigStub tryConfiguration(String address, final String name) {
        SnmpCollector snmpCollector = usePollingConfig(address, name);
        // The stub's name and version are read from the collector's configuration, not from the
        // name that was asked for.
        if (trySnmp(snmpCollector)) {
            log.info(Utils.logPrefix(address, "Using snmp polling configuration: address=" + address + "; '" + name + "'"));
            final PollingConfiguration pc = snmpCollector.getPollingConfiguration();
            final PollingConfigStub stub = new PollingConfigStub();
            stub.setName(pc.getName());
            stub.setType("snmp");
            stub.setVersion(pc.getVersion());
            return stub;
        }
        return null;
    }

    /**
     * Builds a collector for one probe and applies this object's timeout and retries, which
     * replace the target factory defaults. If anything fails, the error is logged and a collector
     * with the no-polling configuration is returned without these settings.
     */
    private SnmpCollector usePollingConfig(final String address, final String pcName) {
        log.info(Utils.logPrefix(address, "Trying polling configuration '" + pcName + "', timeout=" + snmpTimeout + " retries=" + snmpRetries));
        SnmpCollector collector;
        try {
            final PollingConfiguration pc = pollingConfigurationManager.getByName(pcName);
            collector = new SnmpCollector(snmp, address, pc);
            collector.setRetries(snmpRetries);
            collector.setTimeout(snmpTimeout);
        } catch (Exception e) {
            log.error(e.getMessage());
            collector = new SnmpCollector(snmp, address, PollingConfigurationManager.makeNoPollingConfig());
        }
        return collector;
    }

    private boolean trySnmp(SnmpCollector snmpCollector) {
        final Stopwatch sw = Stopwatch.createStarted();

        // A single standard scalar is queried only to check that the device answers with these
        // settings; its value is only logged.
        final OID sysObjectID = new OID(".1.3.6.1.2.1.1.2.0");
        final Target target = snmpCollector.getTarget();
        final String targetName = target != null ? target.getAddress().toString() : "null";
        log.info(Utils.logPrefix(targetName, "Sending test query for " + sysObjectID + " to " + target));

        final Map<OID, SNMP.Variable> res = snmpCollector.execute(SNMP.Query.newBuilder().addOID(sysObjectID.toString()).build());

        // An empty result map also lands here: execute returns one when polling is disabled, the
        // target is missing, or the wait times out.
        final SNMP.Variable var = res.get(sysObjectID);
        if (var == null) {
            log.warn(Utils.logPrefix(targetName, "Received null response in " + sw));
            return false;
        } else if (var.getValueCase() == SNMP.Variable.ValueCase.TIMEOUT) {
            log.warn(Utils.logPrefix(targetName, "Query has timed out in " + sw));
            return false;
        } else if (Utils.isNull(var)) {
            log.warn(Utils.logPrefix(targetName, "Received response=" + var + " in " + sw));
            return false;
        }
        log.warn(Utils.logPrefix(targetName, "Received response=" + var + " in " + sw));
        return true;
    }

}
