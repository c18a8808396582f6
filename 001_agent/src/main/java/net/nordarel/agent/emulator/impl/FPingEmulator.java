/*
 * Emulates ping readings: the name before the first dot of the handle's triplet picks average,
 * minimum or maximum RTT with random jitter, or zero loss; other names get a Gauge of 0.
 */
package net.nordarel.agent.emulator.impl;

import java.util.Random;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class FPingEmulator extends CommonComponentEmulator {
	public FPingEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		int dot = triplet.indexOf('.');
		Random rnd = new Random(System.nanoTime());

		// A triplet without a dot makes indexOf return -1, and substring then throws.
		String varName = triplet.substring(0, dot);

		switch(varName) {
		case "icmpAvgRtt":
			// Dividing nextGaussian() by 2 gives jitter with standard deviation 0.5 around each
			// centre.
			return makeVariable(MonitoringDataType.Double, 10 + rnd.nextGaussian()/2);
		case  "icmpMinRtt":
			return makeVariable(MonitoringDataType.Double, 8 + rnd.nextGaussian()/2);
		case "icmpMaxRtt":
			return makeVariable(MonitoringDataType.Double, 12 + rnd.nextGaussian()/2);
		case "icmpLoss":
			return makeVariable(MonitoringDataType.Double, 0);
		}

		return makeVariable(MonitoringDataType.Gauge, 0);
	}
}
