/*
 * Emulates duplex status as the constant 3, ignoring the triplet and timestamp. The inherited
 * makeVariable converts it to the handle's data type, so String types carry the text 3.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

/**
 * Always reports duplex status 3.
 */
public class Dot3StatsDuplexStatus extends CommonComponentEmulator {

    public Dot3StatsDuplexStatus(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        return makeVariable(dataType, 3);
    }

}
