/*
 * Keeps one process-wide cache of component emulators and answers each value request by routing
 * the handle to the emulator that ComponentEmulatorFactory picks for it. Handles with equal
 * factory keys share one emulator, created on first use.
 */
package net.nordarel.agent.emulator;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

public class MonitoringDataEmulator {

    private static MonitoringDataEmulator instance = null;

    private final Logger log;

    private final Map<String, ComponentEmulator> emulators = new ConcurrentSkipListMap<>();

    /**
     * This value is read only when an emulator is first created. Set it before the first getValue
     * call, because later changes do not reach emulators that are already cached.
     */
    private long pollingIntervalMs = 0;

    public static MonitoringDataEmulator getInstance() {
        if ( instance == null )
            instance = new MonitoringDataEmulator();
        return instance;
    }

    private MonitoringDataEmulator() {
        this.log = LoggerFactory.getLogger(getClass().getName());
    }


    public Variable getValue(String handle, long timestamp) {
        if ( Utils.isMock() )   return new Null();
        String key = ComponentEmulatorFactory.makeKey(handle);
        // computeIfAbsent on the concurrent map builds at most one emulator per key.
        ComponentEmulator emulator = emulators.computeIfAbsent(key, k-> ComponentEmulatorFactory.make(handle, this.pollingIntervalMs));
        return emulator.getValue(handle, timestamp);
    }

    public void setPollingIntervalMs( long pollingIntervalMs ) {
        this.pollingIntervalMs = pollingIntervalMs;
    }


}
