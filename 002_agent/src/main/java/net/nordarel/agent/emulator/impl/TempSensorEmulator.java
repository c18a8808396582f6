/*
 * Emulates a temperature reading. Each triplet gets a stable base of 30 plus ten times
 * predictableRandom of its hash, floored at 0. Each timestamp then adds a quarter of
 * predictableRandom of the timestamp, and the result is clamped to the range 0 through 80.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class TempSensorEmulator extends CommonComponentEmulator {
    public TempSensorEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        long hash = triplet.hashCode();
        double base = 30 + predictableRandom(hash) * 10;
        if (base < 0) base = 0;
        double value = base + predictableRandom(timestamp) * 0.25;
        if (value > 80) value = 80;
        if (value < 0) value = 0;
        return makeVariable(dataType, value);
    }
}
