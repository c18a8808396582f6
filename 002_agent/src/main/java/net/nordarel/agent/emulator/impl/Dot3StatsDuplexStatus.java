/*
 * Answers every request with the constant 3, encoded in the SNMP type chosen by the handle's dt
 * field, and ignores the name, arg and timestamp.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class Dot3StatsDuplexStatus extends CommonComponentEmulator {

    public Dot3StatsDuplexStatus(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        return makeVariable(dataType, 3);
    }

}
