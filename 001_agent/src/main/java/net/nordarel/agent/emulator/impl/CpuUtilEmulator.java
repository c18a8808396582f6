package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * CPU utilization in percent, a stable base per component with small noise
 */
public class CpuUtilEmulator extends CommonComponentEmulator {


    public CpuUtilEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        // The multiplier keeps the base seed apart from the per-sample seeds below. The int
        // product may wrap, but it stays deterministic.
        long hash = triplet.hashCode() * 14557; // to make base random value very different from entity to entity
        // not exactly same two samples
        double base = 20 + predictableRandom(hash) * 20;
        hash = triplet.hashCode();
        // Per-sample noise has an sd of 2 around the base.
        double value = base + predictableRandom(hash + timestamp) * 2;
        // Clamped to 0..100 so that the value stays a valid percentage.
        if(value < 0) value = 0;
        if(value > 100) value = 100;
        return makeVariable(dataType, value);
    }

}
