package net.nordarel.agent.emulator.impl;

import com.google.protobuf.ByteString;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.emulator.ComponentEmulator;
import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Default emulator. It picks a value by the metric name, which is the triplet text before the
 * first dot, and falls back to a value chosen by data type.
 */
public class CommonComponentEmulator implements ComponentEmulator {

    private final Logger log;

    /**
     * Creation time, used as the base for emulated uptime and time ticks
     */
    final long startTimeNanos;

    /**
     * Polling interval passed at construction
     */
    protected final long pollingIntervalMs;

    /**
     * Memory storage for counter emulator
     */
    private final Map<String, Long> counters = new ConcurrentSkipListMap<>();


    public CommonComponentEmulator(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
        // nanoTime is used only to measure elapsed time since creation, never as a wall-clock
        // time.
        startTimeNanos = System.nanoTime();
        this.log = LoggerFactory.getLogger(getClass().getName());
    }

    /**
     * For given scheduled item
     * @param handle component description
     */
    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        // String.hashCode is specified by the language, so the same triplet and timestamp give the
        // same sample on any JVM.
        long hash = triplet.hashCode();
        String[] comps = triplet.split("\\.");

        switch(comps[0]) {

            //
            // Alarms
            //

            case "minorChassisAlarm":
                // A standard Gaussian exceeds 0.98 about 16% of the time, so roughly one sample in
                // six raises the alarm.
                return makeVariable(dataType, predictableRandom(hash + timestamp) > 0.98 ? 1 : 0);
            case "majorChassisAlarm":
                return makeVariable(dataType, predictableRandom(hash + timestamp) > 0.98 ? 1 : 0);

            // Juniper
            case "jnxFanOperatingState":
                return makeVariable(dataType, 2);
            case "jnxPSUOperatingState":
                return makeVariable(dataType, 2);

            //
            // Arista
            //
            case "aristaFanSensor":      return makeVariable(dataType, 1000.0 + Math.abs(predictableRandom(hash + timestamp)) * 100.0);
            // Always at least 1000; larger deviations of the Gaussian push the value higher.
            case "aristaPSUInputCurrentSensor":      return makeVariable(dataType, 1000.0 + Math.abs(predictableRandom(hash + timestamp)) * 100.0);

            //
            // AX
            //
            case "axFanStatus": return makeVariable(dataType, 4);
            case "axPsuStatus": return makeVariable(dataType, 1);

            //
            // cumulus
            //
            case "cumulusLinuxPSUOperStatus": return makeVariable(dataType, 1);
            case "cumulusLinuxFanOperStatus": return makeVariable(dataType, 1);

            //
            // infinera
            //
            case "infineraPsuState": return makeVariable(dataType, 2);
            case "infineraFanState": return makeVariable(dataType, 2);

            //
            // Dell
            //
            case "dellPSUOperatingState": return makeVariable(dataType, 1);
            case "dellFanOperatingState": return makeVariable(dataType, 1);


            //
            // CISCO PowerSupply
            //
            case "ciscoEnvMonSupplyState":
                return makeVariable(dataType, 1);

            case "ciscoEntFruControlPowerStatus":
                return makeVariable(dataType, 2);

            //
            // CISCO Fan Status
            //
            case "ciscoEnvMonFanState":
                return makeVariable(dataType, 1);

            case "ciscoEntFruControlFanStatus":
                return makeVariable(dataType, 2);

            //
            // CISCO Memory Pool
            //
            case "ciscoMemoryPoolUsed": {
                // noisy 10-ish megabytes in bytes
                return makeVariable(dataType, 10_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 1_000_000);
            }
            // Around 1,000,000, never below it.
            case "ciscoMemoryPoolFree": {
                // some noisy 1-megabyte in bytes
                return makeVariable(dataType, 1_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 100_000);
            }

            //
            // AX Memory Usage
            //
            case "axSysMemoryUsage": return makeVariable(dataType, 1_000_000.0);
            case "axSysMemoryTotal": return makeVariable(dataType, 10_000_000.0);  // constant

            //
            // Memory Usage
            //
            case "memAvail": return makeVariable(dataType, 10_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 1_000_000);
            case "memTotal": return makeVariable(dataType, 1_000_000_000.0);

            //
            // Host Resources Memory
            //
            case "hrRamSize": return makeVariable(dataType, 1_000_000_000.0);
            case "hrRamUsed": return makeVariable(dataType, 100_000_000 + Math.abs(predictableRandom(hash + timestamp)) * 10_000_000);

            //
            // JUNIPER MemoryBuffer and Memory
            //
            case "jnxOperatingBuffer": return makeVariable(dataType, 70 + 10.0 * Math.abs(predictableRandom(hash + timestamp)));
            case "jnxOperatingMemory": {
                return makeVariable(dataType,1_000_000_000.0);
            }

            case "ifInUtilization":
            case "ipv6InUtilization": {
                // The absolute Gaussian is not capped, so utilization can exceed 1.
                return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)));
            }
            case "ifOutUtilization":
            case "ipv6OutUtilization" : {
                // Outbound utilization is scaled to 90% of what the inbound formula would give.
                return makeVariable(dataType, 0.90 * Math.abs(predictableRandom(hash + timestamp)));
            }


            default: {
                switch (dataType) {
                    case Double:
                    case Unknown:
                    case Unsigned:
                    case Counter:
                    case Counter64:
                        return makeVariable(dataType, 0);
                    case String:
                    case HexString:
                        return makeVariable(dataType, "");
                    case Gauge:
                        // Averages about 40 and is not capped at 100.
                        return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) / 2.0 * 100.0);
                    case Int:
                        // For example, |g| = 1 gives about 1.07e9. Larger values are reduced by
                        // the 31-bit mask in makeVariable.
                        return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) / 2.0 * Integer.MAX_VALUE);
                    case TimeTick:
                        return makeVariable(dataType, (System.nanoTime() - startTimeNanos) / 10e6);
                    default:
                        LoggerFactory.log(log, Level.WARN, "unexpected_data_type", 1, 1000,
                            "Unexpected data type: " + handle + " " + dataType);
                        return makeVariable(dataType, 0);
                }
            }
        }
    }

    /**
     * Wraps variable value into an SNMP variable of the given type
     * @param dataType MonitoringDataType
     * @param value value itself, either a number, or a string
     * @return Variable
     */
    @Override
    public SNMP.Variable makeVariable(MonitoringDataType dataType, Object value) {
        // Unsigned, Gauge and Int all go into the gauge field masked to 31 bits. Counter goes into
        // the int field without masking.
        switch (dataType) {
            case Double:
                return SNMP.Variable.newBuilder().setDouble(asDouble(value)).build();
            case Unsigned:
            case Gauge:
                return SNMP.Variable.newBuilder().setGauge(asUnsigned32bit(value)).build();
            case Int:
                return SNMP.Variable.newBuilder().setGauge(asUnsigned32bit(value)).build();
            case Counter:
                return SNMP.Variable.newBuilder().setInt(asInt(value)).build();
            case Counter64:
                return SNMP.Variable.newBuilder().setCounter64(asLong(value)).build();
            case String:
            case HexString:
                // Any value is turned into text with String.valueOf; a number becomes its decimal
                // form.
                return SNMP.Variable.newBuilder().setOctetString(ByteString.copyFromUtf8(String.valueOf(value))).build();
            case TimeTick:
                return SNMP.Variable.newBuilder().setTimeTick(asLong(value)).build();
            default:
                // Types not listed fall back to a gauge without the 31-bit mask.
                return SNMP.Variable.newBuilder().setGauge(asInt(value)).build();
        }
    }

    private int asInt(Object value) {
        // A non-Number value converts to 0. A null value throws NullPointerException from
        // getClass.
        if(Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number) value;
            // A double is truncated toward zero: 3.7 gives 3.
            return n.intValue();
        }
        return 0;
    }

    private int asUnsigned32bit(Object value) {
        if(Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number) value;
            // Keeps the low 31 bits, so the result is never negative: -1 becomes 2147483647, and
            // 2^31 becomes 0.
            return (int) (n.longValue() & 0x7FFF_FFFF);
        }
        return 0;
    }


    private long asLong(Object value) {
        if(Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number) value;
            return n.longValue();
        }
        return 0l;
    }


    private double asDouble(Object value) {
        if(Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number) value;
            return n.doubleValue();
        }
        return 0d;
    }


    /**
     * Deterministic random value generator
     * @param seed seed for random sequence in Java format, for sequences guaranteed on every platform
     * @return a random value spread around zero
     */
    double predictableRandom(long seed) {
        // java.util.Random's algorithm is fixed, so a given seed always yields the same Gaussian
        // (mean 0, sd 1) on every JVM.
        Random rnd = new Random(seed);
        return rnd.nextGaussian();
    }

    /**
     * Deterministic timestamp -based value within range
     * @param seed seed for random sequence in Java format, for sequences guaranteed on every platform
     * @return a value within range in [min -> max) notation
     */
    long getIntervalValue(String handle, long seed, int min, int max) {
        // max is exclusive and must be greater than min, or nextInt throws
        // IllegalArgumentException. For example, (70, 100) gives 70 to 99.
        return new Random(seed).nextInt(max - min) + min;
    }


    /**
     * Emulates a growing counter
     * @param handle triplet
     * @param seed changing timestamp seed
     * @param maxSlope maximum steepness
     * @param counterUpperBound counter overflow bound
     * @param randomChangeMax range of the random noise
     * @return new counter value
     */
    long emulateCounter(String handle, long seed,
                        double maxSlope, long counterUpperBound, double randomChangeMax) {

        // slope is a secondary value which is needed to emulate "inactive"
        // interfaces. Slope is a constant per interface counter,
        // so it can be derived from triplet itself, without
        // memorizing it (this reasoning ignores possible hash
        // collisions)
        double slope = computeBaseSlopeForCounter(handle, maxSlope);
        // The noise seed is the caller's window seed, so the noise changes only between windows.
        double noise = computeRandomNoise(seed, randomChangeMax);
        double periodic = 0d;
        return getNewCounterValue(handle, maxSlope, counterUpperBound, slope, noise, periodic);
    }

    synchronized long getNewCounterValue(String handle, double maxSlope, long counterUpperBound,
                            double slope, double noise, double periodic) {

        slope += noise;
        slope += periodic;
        // keep slope within [0, maxSlope]
        if(slope < 0) slope = 0;
        if(slope > maxSlope) slope = maxSlope;
        // For example, a slope of 0.4 rounds to 0, which leaves the counter flat for this step.
        long lslope = Math.round(slope);
        // A handle's first call starts from 0. State is kept per emulator instance and advances on
        // every call, even when the timestamp repeats.
        long value = counters.computeIfAbsent(handle, k -> 0l);
        long newValue = value + lslope;
        // For example, with a bound of 100, 95 + 10 = 105 wraps to 5.
        if(newValue > counterUpperBound) {
            // wrap around to stay within counter limits (we rely on
            // counters not being crazy small, so they won't overflow twice)
            newValue -= counterUpperBound;
        }
        counters.put(handle, newValue);
        return newValue;
    }

    /**
     * @param seed whatever makes this series different from another series
     * @param range range, like 200
     * @return pseudo-random value to make series look realistic
     */
    double computeRandomNoise(long seed, double range) {
        // With range 200 the noise has a standard deviation of 100.
        return predictableRandom(seed) * range/2.0;
    }

    double computePeriodicComponent(String handle, double maxSlope, double periodHr) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        // The triplet must contain a dot, or substring(-1) throws. The seed includes the dot and
        // everything after it, so metrics of the same component share k.
        int dot = triplet.indexOf('.');
        // k averages 0.6; it is negative only when the Gaussian is below -3.
        double k = (predictableRandom(triplet.substring(dot).hashCode()) + 3) / 5.0;
        double periodMs = periodHr * 3600 * 1_000;
        if(periodHr > 0) {
            // The phase is the current wall-clock position within the period, counted from the
            // epoch.
            long millisSinceDayBegan = System.currentTimeMillis() % Math.round(periodMs);
            double t = 1.0 * millisSinceDayBegan / periodMs;
            // 6.28319 approximates 2π, so one full sine wave spans one period. The amplitude is
            // maxSlope * k / 2.
            return Math.sin(t * 6.28319) * maxSlope * k * 0.5;
        } else {
            return 0d;
        }
    }


    /**
     * Base slope derived from the part of the triplet after the first dot, so it stays
     * constant per counter without being stored
     * @param handle triplet
     * @param maxSlope maximum slope
     * @return base slope
     */
    double computeBaseSlopeForCounter(String handle, double maxSlope) {
        final String triplet = ComponentEmulatorFactory.getTriplet(handle);
        // The triplet must contain a dot, or substring(-1) throws.
        int dot = triplet.indexOf('.');
        // The metric name is excluded, so all counters of one component share k. A Gaussian of 0
        // gives 0.4; -2 gives 0; +3 gives 1.0.
        double k = (predictableRandom(triplet.substring(dot).hashCode()) + 2) / 4.0 * 0.8;
        return maxSlope * k;
    }

}
