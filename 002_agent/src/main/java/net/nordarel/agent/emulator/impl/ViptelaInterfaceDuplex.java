/*
 * Emulates an interface duplex value that is always zero in the handle's data type, whatever the
 * timestamp.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class ViptelaInterfaceDuplex extends CommonComponentEmulator {
    public ViptelaInterfaceDuplex(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        return makeVariable(dataType, 0);
    }
}
