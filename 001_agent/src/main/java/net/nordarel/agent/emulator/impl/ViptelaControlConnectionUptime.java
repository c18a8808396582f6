/*
 * Answers every handle with the same fixed String, whatever the handle and timestamp, so polls
 * never see it advance.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class ViptelaControlConnectionUptime extends CommonComponentEmulator {

	public ViptelaControlConnectionUptime(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		return makeVariable(MonitoringDataType.String, "0:04:24:08");
	}
}
