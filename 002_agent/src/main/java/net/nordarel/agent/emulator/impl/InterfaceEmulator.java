/*
 * Emulates SNMP interface statistics for a handle whose triplet holds the metric name first and a
 * device-component pair in its second and third parts. Octet counters grow at a slope derived from
 * the interface speed given as the handle argument, plus random noise and a periodic term. Error
 * and discard counters grow only on interfaces that hasErrors selects. Any other metric falls back
 * to a generic value chosen by its data type.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Variable;

public class InterfaceEmulator extends GenericCounterEmulator {
    private final Logger log;

    public InterfaceEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
        log = LoggerFactory.getLogger(getClass().getName());
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        // The triplet must have at least three dot-separated parts, or building
        // deviceComponentHash below throws ArrayIndexOutOfBoundsException.
        String[] comps = triplet.split("\\.");
        double ifSpeed = 0;
        // A non-numeric argument leaves ifSpeed at 0, which makes the octet counters' maximum
        // slope 0.
        try {
            ifSpeed = Double.parseDouble(ComponentEmulatorFactory.getArg(handle));
        } catch (NumberFormatException ignored) {
        }
        // Only the second and third parts are hashed, so the in and out octet counters of one
        // interface share the same noise range.
        int deviceComponentHash = (comps[1] + "." + comps[2]).hashCode();
        long seed = System.nanoTime();
        switch (comps[0]) {
            case "ifOperStatus":
                return makeVariable(dataType, 1);
            case "ifSpeed":
                return makeVariable(MonitoringDataType.Double, ifSpeed);
            case "ifAlias":
                return makeVariable(dataType, ComponentEmulatorFactory.getArg(handle));
            case "ifHCInOctets":
                // This is the bytes the link can carry in one polling interval: ifSpeed in bits
                // per second times the interval in milliseconds, divided by 8000. For example, 1e9
                // and 60000 ms give 7.5e9.
                double maxSlope = ifSpeed * pollingIntervalMs / 8000.0;
                double randomChangeRange = maxSlope * (predictableRandom(deviceComponentHash) + 2) / 30.0;
                // The base slope is 75% of the maximum for inbound octets and 60% for outbound, so
                // inbound counters tend to grow faster.
                double slope = computeBaseSlopeForCounter(handle, maxSlope * 0.75);
                double noise = computeRandomNoise(seed, randomChangeRange);
                double periodic = computePeriodicComponent(handle, maxSlope, 24.0);
                long newValue = getNewCounterValue(handle, maxSlope, Long.MAX_VALUE, slope, noise, periodic);
                return makeVariable(MonitoringDataType.Counter64, newValue);

            case "ifHCOutOctets":
                maxSlope = ifSpeed * pollingIntervalMs / 8000.0;
                randomChangeRange = maxSlope * (predictableRandom(deviceComponentHash) + 2) / 30.0;
                slope = computeBaseSlopeForCounter(handle, maxSlope * 0.6);
                noise = computeRandomNoise(seed, randomChangeRange);
                periodic = computePeriodicComponent(handle, maxSlope, 24.0);
                newValue = getNewCounterValue(handle, maxSlope, Long.MAX_VALUE, slope, noise, periodic);
                return makeVariable(MonitoringDataType.Counter64, newValue);

            case "ifInErrors":
            case "ifInDiscards":
                // The choice is fixed per interface; selected interfaces grow by noise up to a
                // range of 30000, with no base slope or periodic term.
                if (hasErrors(handle)) {
                    noise = computeRandomNoise(seed, 30000);
                    return makeVariable(MonitoringDataType.Counter, getNewCounterValue(handle, 1000000, Long.MAX_VALUE, 0, noise, 0));
                } else {
                    return makeVariable(MonitoringDataType.Counter, 0);
                }
            case "ifOutErrors":
            case "ifOutDiscards":
                if (hasErrors(handle)) {
                    noise = computeRandomNoise(seed, 30000);
                    return makeVariable(MonitoringDataType.Counter, getNewCounterValue(handle, 1000000, Long.MAX_VALUE, 0, noise, 0));
                } else {
                    return makeVariable(MonitoringDataType.Counter, 0);
                }


            default:
                // This is the fallback for metric names not handled above, chosen by the handle's
                // data type.
                switch (dataType) {
                    case Counter:
                        return makeVariable(dataType, emulateCounter(handle, seed, 10000.0, Integer.MAX_VALUE, 1000.0));
                    case Counter64:
                        return makeVariable(dataType, emulateCounter(handle, seed, 10000.0, Long.MAX_VALUE, 1000.0));
                    case Gauge:
                        double rnd = Math.abs(predictableRandom(timestamp));
                        return makeVariable(dataType, Math.round(rnd * 100));
                    case Int:
                        rnd = Math.abs(predictableRandom(timestamp));
                        return makeVariable(dataType, Math.round(rnd * Integer.MAX_VALUE));
                    case TimeTick:
                        // Wall-clock time in hundredths of a second, the unit of SNMP TimeTicks;
                        // it does not use the timestamp argument.
                        return makeVariable(dataType, System.currentTimeMillis() / 10);
                    case Double:
                        rnd = Math.abs(predictableRandom(timestamp));
                        return makeVariable(dataType, Math.round(rnd * 100));
                    case Unknown:
                        return makeVariable(dataType, 0);
                    case String:
                        return makeVariable(dataType, "");
                }
                // Reached only for a data type with no case above; the method then returns a zero
                // of that type.
                log.info("Unexpected data type: " + handle + " " + dataType);
        }
        return makeVariable(dataType, 0);
    }

    /**
     * Hashes the triplet from its first dot onward, dropping the metric name, so all counters of
     * one interface get the same answer. A predictableRandom value above 1.5 for that hash marks
     * the interface as having errors.
     */
    private boolean hasErrors(String handle) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        int dot = triplet.indexOf('.');
        double k = predictableRandom(triplet.substring(dot).hashCode());
        return k > 1.5;
    }
}
