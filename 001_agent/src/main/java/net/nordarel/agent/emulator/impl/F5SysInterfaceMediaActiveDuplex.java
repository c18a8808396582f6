/*
 * Emulates media active duplex as the constant 2 for every handle, ignoring the triplet and
 * timestamp; only the data type shapes the SNMP result.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class F5SysInterfaceMediaActiveDuplex extends CommonComponentEmulator {


    public F5SysInterfaceMediaActiveDuplex(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }


    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        return makeVariable(dataType, 2);
    }

}
