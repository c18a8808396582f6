/*
 * Emulates aggregation port actor state bits as the constant text fc for every handle and
 * timestamp.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class Dot3adAggPortActorOperStateBits extends CommonComponentEmulator {


    public Dot3adAggPortActorOperStateBits(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }


    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        // makeVariable finds no number in a string, so numeric data types get 0; only String and
        // HexString carry fc through.
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        // state bits reported as the hex string "fc"
        return makeVariable(dataType, "fc");
    }

}
