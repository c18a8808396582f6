/*
 * Caches SNMP collectors in a static, sorted, concurrent map keyed by address and
 * polling-configuration name, so the map is shared by all callers; each collector is built and
 * given its retries and timeout only when its key is first seen.
 */
package net.nordarel.agent.snmp.collector;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;

public class SnmpCollectorFactory {
    /**
     * Takes the class name from a Throwable's stack trace created during static initialisation.
     */
    private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
    private static final Logger log = Logger.getLogger(LOGGER_NAME);

    private static final Map<String, SnmpCollector> collectors = new ConcurrentSkipListMap<>();

    // One collector per address and polling configuration; later calls reuse the cached instance.
    public static SnmpCollector make(SnmpQueryManager queryManager, String address, PollingConfiguration pc, int retries, long timeoutMs) {
        // Address "hostA" with config "core" gives key "hostA-core"; retries and timeout passed on
        // later calls with that key are ignored.
        String key = address + "-" + pc.getName();
        return collectors.computeIfAbsent(key, k -> {
            log.info(Utils.logPrefix(address, "Creating snmp collector"));
            SnmpCollector collector = new SnmpCollector(queryManager, address, pc);
            collector.setRetries(retries);
            collector.setTimeout(Duration.ofMillis(timeoutMs));
            return collector;
        });
    }
}
