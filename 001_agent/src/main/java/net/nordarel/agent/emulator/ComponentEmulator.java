package net.nordarel.agent.emulator;

import net.nordarel.proto.SNMP;

/**
 * Produces SNMP values for scheduled components, from a component handle and a timestamp.
 */
public interface ComponentEmulator {

    /**
     * The value of the given scheduled component
     * @param triplet component handle
     * @param timestamp timestamp
     * @return emulated value
     */
    SNMP.Variable getValue(String triplet, long timestamp);

    /**
     * To create data structure used for SNMP variable
     * @param dataType type of the variable
     * @param value value to wrap
     * @return SNMP variable
     */
    SNMP.Variable makeVariable(MonitoringDataType dataType, Object value);

}
