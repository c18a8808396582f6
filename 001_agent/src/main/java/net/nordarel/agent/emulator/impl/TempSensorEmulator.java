package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * Temperature with a base fixed per triplet and a small time-based jitter, clamped to 0..80.
 */
public class TempSensorEmulator extends CommonComponentEmulator {

	public TempSensorEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
		long hash = triplet.hashCode();
		// temperature should always stay in a range between 0C and 80C
		double base = 30 + (predictableRandom(hash) * 10); // base + some noise
		if ( base < 0) base = 0; // just in case it will go below 0
		// The jitter depends only on the timestamp, so all sensors move together at a given time.
		double value = base + (predictableRandom(timestamp) * 0.25);
		if (value > 80) value = 80; // lower cap than for memory
		if ( value < 0) value = 0;

		return makeVariable(dataType, value);
	}
}
