/*
 * Reports 0 for every handle, typed with the data type the factory derives from that handle, so
 * only the type differs between handles.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class ViptelaInterfaceDuplex extends CommonComponentEmulator {

	public ViptelaInterfaceDuplex(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
		return makeVariable(dataType, 0);
	}
}
