/*
 * Emulates a generic counter of the handle's data type and hands the value itself to the inherited
 * emulateCounter, whose random input stays fixed for ten-minute windows.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class GenericCounterEmulator extends CommonComponentEmulator {
    public GenericCounterEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        // Adding the handle hash shifts each handle's window boundaries, so different counters do
        // not all change at the same instant.
        long seed = handle.hashCode() + timestamp;
        seed = seed / 600000L; // random updates change every 10 minutes
        return makeVariable(dataType, emulateCounter(handle, seed, 1000.0, Integer.MAX_VALUE, 2000.0));
    }
}
