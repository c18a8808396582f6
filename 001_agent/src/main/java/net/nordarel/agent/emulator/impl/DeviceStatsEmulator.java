/*
 * Emulates device-level values: sysUpTime reports seconds since this emulator was constructed, and
 * every other name reports 0 in the requested SNMP type.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * Device-level values; only sysUpTime is emulated, everything else is 0.
 */
public class DeviceStatsEmulator extends CommonComponentEmulator{


    public DeviceStatsEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }


    /**
     * this is for device - based data
     */
    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        String[] comps = triplet.split("\\.");
        if("sysUpTime".equals(comps[0])) {
            // The nanoTime difference divided by 1e9 gives seconds as a double, so 90_500_000_000
            // ns gives 90.5. makeVariable truncates it for integer types.
            return makeVariable(dataType, (System.nanoTime() - startTimeNanos) / 1e9);
        }
        return makeVariable(dataType, 0);
    }

}
