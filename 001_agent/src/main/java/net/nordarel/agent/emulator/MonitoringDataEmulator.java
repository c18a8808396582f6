/*
 * Routes each value request to a ComponentEmulator cached under a key that
 * ComponentEmulatorFactory derives from the handle, creating the emulator on first use with the
 * current polling interval. In mock mode a null SNMP variable is returned instead.
 */
package net.nordarel.agent.emulator;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;

public class MonitoringDataEmulator {

    private static final Logger log = LoggerFactory.getLogger(new Throwable().getStackTrace()[0].getClassName());

    /**
     * Emulator instances, one per key derived from the handle
     */
    private final Map<String, ComponentEmulator> emulators =
            new ConcurrentSkipListMap<>();

    private long pollingIntervalMs = 0;

    public SNMP.Variable getValue(String handle, long timestamp) {
        if (Utils.isMock()) {
            return SNMP.Variable.newBuilder().setNull(SNMP.Variable.Null.getDefaultInstance()).build();
        }
        String key = ComponentEmulatorFactory.makeKey(handle);
        // Only one emulator is kept per key, so handles that share a key share its counter state.
        // The interval is read only when the emulator is created, so a later setPollingIntervalMs
        // does not reach emulators that already exist.
        ComponentEmulator emulator = emulators.computeIfAbsent(
            key, k -> ComponentEmulatorFactory.make(handle, pollingIntervalMs));
        return emulator.getValue(handle, timestamp);
    }

    public void getValues(String triplet, long timestamp, SNMP.Variables.Builder values) {
        log.info("getValues for " + triplet + " at " + timestamp + " (nothing done yet)");
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }
}
