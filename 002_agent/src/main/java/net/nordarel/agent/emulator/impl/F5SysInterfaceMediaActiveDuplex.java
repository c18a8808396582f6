/*
 * Answers every request with the constant 2, encoded in the SNMP type chosen by the handle's dt
 * field, and ignores the name, arg and timestamp.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class F5SysInterfaceMediaActiveDuplex extends CommonComponentEmulator {

    public F5SysInterfaceMediaActiveDuplex(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {

        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        return makeVariable(dataType, 2);
    }
}
