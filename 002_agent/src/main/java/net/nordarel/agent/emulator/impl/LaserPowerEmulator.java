/*
 * Emulates optical laser power readings from the triplet's metric name. A name containing "watts"
 * gives a base near 0.00045 that is fixed per triplet. A name containing "dbm" gives a base around
 * -4 that varies with the timestamp. Any other name gives 0. A small timestamp-dependent noise
 * proportional to the base is added, and the sum is divided by the handle's data source scale.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class LaserPowerEmulator extends CommonComponentEmulator {
    public LaserPowerEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        ComponentEmulatorFactory.getDataType(handle);
        double scale = ComponentEmulatorFactory.getDataSourceScale(handle);

        long hash = triplet.hashCode();
        long seed = hash + timestamp;
        String[] comps = triplet.split("\\.");
        double base = 0;
        if (comps[0].toLowerCase().contains("watts"))
              base = 0.00045 + predictableRandom(hash) * 0.00001;
        if (comps[0].toLowerCase().contains("dbm"))
              base = -4 + predictableRandom(seed);
        double noise = predictableRandom(timestamp) * base / 2000;
        return makeVariable(MonitoringDataType.Double, (base + noise) / scale);
    }
}
