package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * Laser power value: the triplet name chooses watts or dBm, and the result is divided by the data
 * source scale.
 */
public class LaserPowerEmulator extends CommonComponentEmulator {

	public LaserPowerEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		double scale = ComponentEmulatorFactory.getDataSourceScale(handle);
		long hash = triplet.hashCode();
		long seed = hash + timestamp;
		String[] comps = triplet.split("\\.");
		double base = 0;

		// PowerWatts.999 (real component name like 'entSensorType.999')
		if (comps[0].toLowerCase().contains("watts"))
			base = 0.00045 + (predictableRandom(hash) * 1e-05); // base load (across all devices) + added noise
			// NOTE: laser power is measured in Watts; normally it's ~ 0.5mW i.e. = 0.0005W

		// Dbm.999 (real component name like 'entSensorType.999')
		if (comps[0].toLowerCase().contains("dbm"))
			base = -4.0 + predictableRandom(seed); // base dBm level

		// With neither word present, base stays 0 and the result is 0. A scale of 0 gives Infinity
		// or NaN, not an exception.
		double noise = predictableRandom(timestamp) * base / 2000;
		return makeVariable(MonitoringDataType.Double, (base + noise) / scale);
	}
}
