/*
 * Base emulator that turns a handle into an SNMP value. getValue first checks a list of known
 * variable names that get fixed constants or seeded random values, then falls back to a value
 * chosen by the handle's data type, and makeVariable wraps the number in the matching SNMP type.
 * Randomness comes from predictableRandom, which reseeds java.util.Random on every call, so equal
 * seeds always give equal numbers. Counter emulation keeps per-handle running totals that
 * getNewCounterValue advances under the instance lock, and subclasses reuse these helpers.
 */
package net.nordarel.agent.emulator.impl;

import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentSkipListMap;

import net.nordarel.agent.emulator.ComponentEmulator;
import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.log4j.Logger;
import org.snmp4j.smi.Counter32;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Gauge32;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public class CommonComponentEmulator implements ComponentEmulator {

    private final Logger log;

    /**
     * This field fixes the origin for the TimeTick fallback, so reported uptime starts from zero
     * for each new emulator instance.
     */
    protected final long startTimeNanos;
    protected final long pollingIntervalMs;
    /**
     * Totals are keyed by the full handle, so handles that share this emulator still count
     * separately. Each total starts at 0 on first use.
     */
    protected final Map<String, Long> counters = new ConcurrentSkipListMap<>();

    public CommonComponentEmulator(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
        startTimeNanos = System.nanoTime();
        this.log = LoggerFactory.getLogger(getClass().getName());
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        // String.hashCode is defined by the language and is stable across runs, so the same
        // triplet and timestamp always give the same value.
        long hash = triplet.hashCode();
        String[] comps = triplet.split("\\.");

        // Only the text before the first dot selects a case, and unlisted names fall through to
        // the data-type switch below.
        switch ( comps[0] ) {

            // not well understood
            case "minorChassisAlarm": {
                // A standard Gaussian exceeds 0.98 about one time in six, so roughly 16% of
                // distinct seeds report 1.
                return makeVariable(dataType, predictableRandom(hash + timestamp) > 0.98 ? 1 : 0);
            }
            case "majorChassisAlarm": {
                return makeVariable(dataType, predictableRandom(hash + timestamp) > 0.98 ? 1 : 0);
            }

            case "jnxFanOperatingState": {
                return makeVariable(dataType, 2);
            }
            case "jnxPSUOperatingState": {
                return makeVariable(dataType, 2);
            }

            case "aristaFanSensor": {
                // The absolute Gaussian keeps these values at 1000 or above, so a draw of ±1.5
                // gives 1150.
                return makeVariable(dataType, 1000.0 + Math.abs(predictableRandom(hash + timestamp)) * 100.0);
            }
            case "aristaPSUInputCurrentSensor": {
                return makeVariable(dataType, 1000.0 + Math.abs(predictableRandom(hash + timestamp)) * 100.0);
            }

            case "axFanStatus": {
                return makeVariable(dataType, 4);
            }
            case "axPsuStatus": {
                return makeVariable(dataType, 1);
            }

            case "cumulusLinuxPSUOperStatus": {
                return makeVariable(dataType, 1);
            }
            case "cumulusLinuxFanOperStatus": {
                return makeVariable(dataType, 1);
            }

            case "infineraPsuState": {
                return makeVariable(dataType, 2);
            }
            case "infineraFanState": {
                return makeVariable(dataType, 2);
            }

            case "dellPSUOperatingState": {
                return makeVariable(dataType, 1);
            }
            case "dellFanOperatingState": {
                return makeVariable(dataType, 1);
            }

            case "ciscoEnvMonSupplyState": {
                return makeVariable(dataType, 1);
            }
            case "ciscoEntFruControlPowerStatus": {
                return makeVariable(dataType, 2);
            }
            case "ciscoEnvMonFanState": {
                return makeVariable(dataType, 1);
            }
            case "ciscoEntFruControlFanStatus": {
                return makeVariable(dataType, 2);
            }
            case "ciscoMemoryPoolUsed": {
                return makeVariable(dataType, 10000000 + Math.abs(predictableRandom(hash + timestamp)) * 1000000);
            }
            case "ciscoMemoryPoolFree": {
                return makeVariable(dataType, 1000000 + Math.abs(predictableRandom(hash + timestamp)) * 100000);
            }

            case "axSysMemoryUsage": {
                return makeVariable(dataType, 1000000.0);
            }
            case "axSysMemoryTotal": {
                return makeVariable(dataType, 10000000.0);
            }

            case "memAvail": {
                return makeVariable(dataType, 10000000 + Math.abs(predictableRandom(hash + timestamp)) * 1000000);
            }
            case "memTotal": {
                return makeVariable(dataType, 1000000000.0);
            }
            case "hrRamSize": {
                return makeVariable(dataType, 1000000000.0);
            }
            case "hrRamUsed": {
                return makeVariable(dataType, 100000000 + Math.abs(predictableRandom(hash + timestamp)) * 10000000);
            }

            case "jnxOperatingBuffer": {
                return makeVariable(dataType, 70.0 + Math.abs(predictableRandom(hash + timestamp)) * 10.0);
            }
            case "jnxOperatingMemory": {
                return makeVariable(dataType, 1000000000.0);
            }

            case "ifInUtilization":
            case "ipv6InUtilization": {
                // Utilisation is the absolute Gaussian, usually below 3. The outbound branch below
                // scales its own draw by 0.9.
                return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)));
            }
            case "ifOutUtilization":
            case "ipv6OutUtilization": {
                return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) * 0.9);
            }
        }

        switch ( dataType ) {
            case Counter64:
            // Counters fall back to a fixed 0 here; only subclasses that call emulateCounter make
            // them grow.
            case Counter: return makeVariable(dataType, 0);
            // For example, a draw of -0.6 gives 0.6 / 2 * 100 = 30.
            case Gauge :    return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) / 2.0 * 100.0);
            // Draws above 2 exceed the 31-bit range and are folded in makeVariable. A draw of 2.2
            // gives 2362232011, which the mask turns into 214748363.
            case Int: return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) / 2.0 * Integer.MAX_VALUE);
            // Nanoseconds divided by 10^7 are hundredths of a second, the unit of SNMP TimeTicks,
            // so 3 seconds after construction this is 300.
            case TimeTick: return makeVariable(dataType, (System.nanoTime() - startTimeNanos) / 10000000.0);
            case Double: return makeVariable(dataType, 0);
            case Unknown: return makeVariable(dataType, 0);
            default: {
                log.info("Unexpected data type: " + handle + " " + dataType);
                return makeVariable(dataType, 0);
            }
        }
    }


    @Override
    public Variable makeVariable(MonitoringDataType dataType, Object value) {
        // Double values passed for integer types are truncated toward zero by longValue or
        // intValue, so 1.9 becomes 1.
        switch ( dataType ) {
            // Counter32 takes the low 32 bits unsigned, so 3000000000 stays 3000000000.
            case Counter: return new Counter32(asLong(value) & 0xFFFFFFFFL);
            case Counter64: return new Counter64(asLong(value));
            case Gauge:
            // Gauge and Int values keep only their low 31 bits, so -1 becomes 2147483647.
            case Int: return new Gauge32(asUnsigned32bit(value));
            case TimeTick: return new TimeTicks(asLong(value));
            case Double: return new DoubleVariable(asDouble(value));
            case String:
            case HexString: return new OctetString(String.valueOf(value));
            default: {
                return new Gauge32(asInt(value));
            }
        }
    }

    /**
     * Each as* helper returns 0 for a value that is not a Number. A null value throws
     * NullPointerException, because getClass is called first.
     */
    private long asInt( Object value ) {
        if ( Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number)value;
            return n.intValue();
        }
        return 0;
    }

    /**
     * For example, 3000000000 & 0x7FFFFFFF = 852516352.
     */
    private long asUnsigned32bit(Object value) {
        if ( Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number)value;
            long v = n.longValue();
            return v & 0x7FFFFFFF;
        }
        return 0;
    }

    private long asLong( Object value ) {
        if ( Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number)value;
            return n.longValue();
        }
        return 0;
    }

    private double asDouble( Object value ) {
        if ( Number.class.isAssignableFrom(value.getClass())) {
            Number n = (Number)value;
            return n.doubleValue();
        }
        return 0.0;
    }

    /**
     * Generate a Random number whose seed is determined by the hash number passed as a parameter.
     * This is a deterministic way to generate randomness using a reference value (passed as the seed).
     *
     * @param seed
     * @return
     */
    double predictableRandom( long seed ) {
        // A fresh Random per call makes the result depend only on the seed. nextGaussian is
        // unbounded but falls within ±2 about 95% of the time.
        Random rnd = new Random(seed);
        return rnd.nextGaussian();
    }

    long getIntervalValue(String handle, long seed, int min, int max) {
        // Returns a value from min to max-1, so min 70 and max 100 give 70 to 99. max must exceed
        // min, because Random.nextInt rejects a bound of 0 or less.
        return new Random(seed).nextInt(max - min) + min;
    }

    long emulateCounter(String handle, long seed, double maxSlope, long counterUpperBound, double randomChangeMax) {
        double slope = computeBaseSlopeForCounter(handle, maxSlope);
        double noise = computeRandomNoise(seed, randomChangeMax);
        // With periodic fixed at 0, the total grows by the clamped slope plus noise on each call,
        // whatever time has passed between calls.
        return getNewCounterValue(handle, maxSlope, counterUpperBound, slope, noise, 0);
    }

    /**
     * The method is synchronized so that two concurrent calls for one handle cannot both read the
     * same old total and lose an increment.
     */
    synchronized long getNewCounterValue(String handle, double maxSlope, long counterUpperBound, double slope, double noise, double periodic) {
        slope += noise;
        slope += periodic;

        // Clamping to the range 0 to maxSlope keeps the total non-decreasing between wraps. For
        // example, slope 80 plus noise 150 is cut to 200 when maxSlope is 200.
        if ( slope < 0 )
            slope = 0;

        if ( slope > maxSlope )
            slope = maxSlope;

        long lslope = Math.round(slope);

        long value = counters.computeIfAbsent(handle, k -> 0L);
        long newValue = value + lslope;

        // gestisci il wraparound
        if (newValue > counterUpperBound) {
            // A wrap subtracts the bound, so 2147483600 plus 100 with bound 2147483647 becomes 53.
            newValue -= counterUpperBound;
        }

        counters.put(handle, newValue);

        return newValue;
    }

    /**
     * Compute a small amount of randomness, seeded by the given value 'seed'.
     * The "amplitude" of the random value is a max of 'maxDiffRandomness / 2'
     * @param seed
     * @param maxDiffRandomness
     * @return Random value in the range of +/- maxDiffRandomness/2
     */
    double computeRandomNoise(long seed, double maxDiffRandomness) {
        // For example, a draw of 0.5 with maxDiffRandomness 200 gives 50.
        return predictableRandom(seed) * maxDiffRandomness / 2.0;
    }

    // TBD: use the values of the counter passed as 'handle' to compute amplitude info
    double computePeriodicComponent(String handle, double maxSlope, double traditionalPeriodHr) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        int dot = triplet.indexOf('.');
        // k depends only on the triplet from its first dot onward, so variables sharing that
        // suffix get the same amplitude, and a draw of 0 gives k = 0.6. The triplet must contain a
        // dot, because substring(-1) throws.
        double k = (predictableRandom(triplet.substring(dot).hashCode()) + 3.0) / 5.0;  // yes, contiene cifre numeriche

        double pd = traditionalPeriodHr * 3600.0 * 1000.0;

        if ( traditionalPeriodHr > 0 ) {
            // Phase comes from epoch milliseconds modulo the period. With a 24-hour period, t =
            // 0.25 falls at 06:00 UTC, where sin(2π·0.25) = 1 and the result is 60 for maxSlope
            // 200 and k 0.6.
            long millisSinceDayBegan = System.currentTimeMillis() % Math.round(pd);
            double t = 1.0 * millisSinceDayBegan / pd; // [0.0, 1.0]
            return Math.sin(t * 6.28319) * maxSlope * k * 0.5;
        }
        // A period of zero or less gives no periodic term.
        return 0;
    }

    // TBD: use the values of the counter passed as 'handle' to compute slope
    double computeBaseSlopeForCounter(String handle, double maxSlope) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        int dot = triplet.indexOf('.');
        // A draw of 0 gives k = 2/4*0.8 = 0.4, so maxSlope 200 yields a base slope of 80. A draw
        // below -2 makes the slope negative, which getNewCounterValue clamps to 0. The triplet
        // must contain a dot here too.
        double k = (predictableRandom(triplet.substring(dot).hashCode()) + 2.0) / 4.0 * 0.8;  // yes, contiene cifre numeriche
        return maxSlope * k;
    }
}
