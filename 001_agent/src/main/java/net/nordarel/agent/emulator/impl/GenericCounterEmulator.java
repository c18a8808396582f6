package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * Counter for handles with no dedicated emulator; the type sent back is the handle's own data
 * type.
 */
public class GenericCounterEmulator extends CommonComponentEmulator {

	public GenericCounterEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		// IfOutOctets.10101
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

		// create static speed for the given counter based on the hash from the variable label
		long seed = handle.hashCode() + timestamp;
		// the seed changes every 10 minutes (600,000 ms)
		seed /= 600000;

		double maxSlope = 1000;
		// 2^31 - 1 = 2147483647, the largest signed 32-bit value.
		long max32 = (long)Math.pow(2,31) - 1;

		return makeVariable(dataType, emulateCounter(handle, seed, maxSlope, max32, 2000));
	}
}
