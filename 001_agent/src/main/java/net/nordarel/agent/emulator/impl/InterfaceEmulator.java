package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;

public class InterfaceEmulator extends GenericCounterEmulator {
	private final Logger log = LoggerFactory.getLogger(getClass().getName());

	public InterfaceEmulator(long pollingIntervalMs) {
		super(pollingIntervalMs);
	}

	@Override
	public SNMP.Variable getValue(String handle, long timestamp) {
		// IfOutOctets.10101
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
		// The triplet needs at least three dot-separated parts, or comps[1] and comps[2] throw
		// ArrayIndexOutOfBoundsException.
		String[] comps = triplet.split("\\.");
		double ifSpeed = 0;
		// A missing or non-numeric argument leaves ifSpeed at 0, which makes maxSlope 0 for the
		// octet counters.
		try {
			ifSpeed = Double.parseDouble(ComponentEmulatorFactory.getArg(handle));
		} catch (NumberFormatException ex) {}
		// Built from the parts after the name, so the in and out counters of one interface share
		// the same hash.
		int deviceComponentHash = (comps[1] + "." + comps[2]).hashCode();
		// nanoTime makes the noise different on every call.
		long seed = System.nanoTime();

		// first try to reply with a static value or random value that never changes over time
		switch (comps[0]) {
		case "ifOperStatus":
			return makeVariable(dataType, 1); // 1 stands for 'up'
		case "ifSpeed":
			// Always typed Double, whatever data type the handle declares.
			return makeVariable(MonitoringDataType.Double, ifSpeed); // return the original value we got from the device
		case "ifAlias":
			return makeVariable(dataType, ComponentEmulatorFactory.getArg(handle));
		case "ifHCInOctets": {
			// Bytes per polling interval at line rate, e.g. 1e9 bps polled every 60000 ms gives
			// 1e9 * 60000 / 1000 / 8 = 7.5e9.
			double maxSlope = ifSpeed * pollingIntervalMs / 1000 / 8;
			// multiplier for counter's potential random change step
			double randomChangeRange = maxSlope * (predictableRandom(deviceComponentHash) + 2.0) / 30;
			// Inbound traffic's base slope is 3/4 of line rate; outbound uses 0.6.
			double slope = computeBaseSlopeForCounter(handle, 3 * maxSlope / 4);
			double noise = computeRandomNoise(seed, randomChangeRange);
			double periodic = computePeriodicComponent(handle, maxSlope, 24d);
			long newValue = getNewCounterValue(handle, maxSlope, Long.MAX_VALUE, slope, noise, periodic);
			// Counter64 wraps only at Long.MAX_VALUE.
			return makeVariable(MonitoringDataType.Counter64, newValue);
		}
		case "ifHCOutOctets": {
			double maxSlope = ifSpeed * pollingIntervalMs / 1000 / 8;
			// multiplier for counter's potential random change step
			double randomChangeRange = maxSlope * (predictableRandom(deviceComponentHash) + 2.0) / 30;
			double slope = computeBaseSlopeForCounter(handle, maxSlope * 0.6);
			double noise = computeRandomNoise(seed, randomChangeRange);
			double periodic = computePeriodicComponent(handle, maxSlope, 24d);
			long newValue = getNewCounterValue(handle, maxSlope, Long.MAX_VALUE, slope, noise, periodic);
			return makeVariable(MonitoringDataType.Counter64, newValue);
		}
		case "ifInErrors":
		case "ifInDiscards":
			// if the device does not have this pseudo-random error,
			// then simply return a no-errors counter
			if (hasErrors(handle)) {
				double noise = computeRandomNoise(seed, 30000d);
				return makeVariable(MonitoringDataType.Counter, getNewCounterValue(handle, 1000000, Long.MAX_VALUE, 0d, noise, 0d));
			} else {
				return makeVariable(MonitoringDataType.Counter, 0);
			}
		case "ifOutErrors":
		case "ifOutDiscards":
			if (hasErrors(handle)) {
				double noise = computeRandomNoise(seed, 30000d);
				return makeVariable(MonitoringDataType.Counter, getNewCounterValue(handle, 1000000, Long.MAX_VALUE, 0d, noise, 0d));
			} else {
				return makeVariable(MonitoringDataType.Counter, 0);
			}
		// Names not listed above get a value chosen only by the handle's data type.
		default: // for others - try to reply with some dynamic value
			switch (dataType) {
			case Unknown:
				return makeVariable(dataType, 0);
			case Int:
				double rnd = Math.abs(predictableRandom(timestamp));
				return makeVariable(dataType, Math.round(rnd * Integer.MAX_VALUE));
			case Unsigned:
			case Counter: {
				long max32 = (long)Math.pow(2,31) - 1;
				return makeVariable(dataType, emulateCounter(handle, seed, 10000, max32, 1000));
			}
			case Double:
				double prnd2 = Math.abs(predictableRandom(timestamp));
				return makeVariable(dataType, Math.round(prnd2 * 100));
			case Gauge:
				double rnd1 = Math.abs(predictableRandom(timestamp));
				return makeVariable(dataType, Math.round(rnd1 * 100));
			case HexString:
			case String:
				return makeVariable(dataType, "");
			case TimeTick:
				// Hundredths of a second since the epoch, the unit SNMP TimeTicks use.
				return makeVariable(dataType, System.currentTimeMillis()/10);
			case Counter64: {
				return makeVariable(dataType, emulateCounter(handle, seed, 10000, Long.MAX_VALUE, 1000));
			}
			default:
				log.info("Unexpected data type: " + handle + " " + dataType);
				return makeVariable(dataType, 0);
			}
		}
	}

	/**
	 * The same answer for every counter of an interface, so its error and discard counters are
	 * either all moving or all zero.
	 */
	private boolean hasErrors(String handle) {
		// for a single device (derived from the handle) just put the dummy error count check with some random bias function
		String triplet = ComponentEmulatorFactory.getTriplet(handle);
		int dot = triplet.indexOf('.');
		// substring(dot) keeps the leading dot and needs a dot to exist; substring(-1) throws.
		double k = predictableRandom(triplet.substring(dot).hashCode()); // predefined value across all counters for same device

		return k > 1.5;
	}
}
