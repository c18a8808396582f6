/*
 * Emulates chassis alarm status by drawing a Gaussian for each 10-minute window. A non-negative
 * draw gives 1. A negative draw gives 2 when the lower-cased first triplet component contains the
 * vendor token tested below, and 0 otherwise.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * SNMP reported statuses for alarms differ across vendors:
 * Cisco variables report 1 or 2, all others 1 or 0.
 */
public class ChassisAlarmEmulator extends CommonComponentEmulator{


    public ChassisAlarmEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }


    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        long hash = triplet.hashCode();
        String[] comps = triplet.split("\\.");
        long seed = hash + timestamp;
        // Dividing by 600_000 ms keeps the status fixed for the whole 10-minute window of hash
        // plus timestamp.
        seed /= 600_000L;
        double value = predictableRandom(seed);
        if (comps[0].toLowerCase().contains("cisco")) {
            return makeVariable(dataType, value >= 0 ? 1 : 2);
        } else { // any other vendor
            return makeVariable(dataType, value >= 0 ? 1 : 0);
        }

    }
}
