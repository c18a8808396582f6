/*
 * Emulates media duplex as the constant 2 for every handle and timestamp, with the handle's data
 * type choosing the SNMP field that carries it.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class AxInterfaceMediaActiveDuplex extends CommonComponentEmulator {


    public AxInterfaceMediaActiveDuplex(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        return makeVariable(dataType, 2);
    }

}
