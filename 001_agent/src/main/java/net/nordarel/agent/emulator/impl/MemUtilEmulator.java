package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * Memory utilization in percent, always clamped to 0..100.
 */
public class MemUtilEmulator extends CommonComponentEmulator {

	public MemUtilEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
		long hash = triplet.hashCode();
		long offset = 32 + System.nanoTime(); // some low-entropy random value
		// A long shift uses only the low 6 bits of offset, so the shift is effectively random in
		// 0..63 and base changes on every call.
		long seed = hash << offset;
		// memory utilization should reside in a certain range - so emulate that behavior in this function
		double base = 30 + predictableRandom(seed) * 20; // emulate base load and add some noise
		if ( base < 0) base = 0; // just in case it will go out of 0..100 range
		if ( base > 100) base = 100;
		// The jitter depends on the triplet and the timestamp.
		double value = base + predictableRandom(hash + timestamp);
		if ( value > 100) value = 100;
		if ( value < 0) value = 0;

		return makeVariable(dataType, value);
	}
}
