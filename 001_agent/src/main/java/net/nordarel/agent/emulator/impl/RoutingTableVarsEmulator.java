/*
 * Emulates IPv4 and IPv6 route counts as a baseline fixed by the triplet's hash plus a swing term
 * whose seed changes only once per 10-minute window.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class RoutingTableVarsEmulator extends CommonComponentEmulator {

	public RoutingTableVarsEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
		long hash = triplet.hashCode();
		long seed = hash + timestamp;
		// routing table's number of route entries should stay 'almost' the same (with occasional swings)
		double baseLine = Math.round(Math.abs(predictableRandom(hash)) * 1000);
		// Integer division keeps the seed fixed across 600,000 ms; with hash 0, timestamps 0 and
		// 599,999 both give seed 0.
		seed /= 600000;
		double value = predictableRandom(seed);
		String[] comps = triplet.split("\\.");
		double counter = 0;
		if (comps[0].equals("ipv4CidrRouteNumber"))
			counter = Math.round(baseLine + value);

		if (comps[0].equals("ipv6CidrRouteNumber"))
			counter = Math.round(baseLine + value);

		// Any other variable name leaves counter at 0.
		return makeVariable(dataType, counter);
	}
}
