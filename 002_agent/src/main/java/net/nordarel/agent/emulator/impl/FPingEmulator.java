/*
 * Produces emulated ICMP ping readings. The metric name before the first dot of the handle's
 * triplet selects one of three results: an average, minimum or maximum round-trip time around 10,
 * 8 or 12 with Gaussian jitter of standard deviation 0.5; a constant zero loss; or a zero Gauge
 * for any other name.
 */
package net.nordarel.agent.emulator.impl;

import java.util.Random;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class FPingEmulator extends CommonComponentEmulator {
    public FPingEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        int dot = triplet.indexOf('.');
        Random rnd = new Random(System.nanoTime());
        // The triplet must contain a dot; otherwise indexOf gives -1 and substring throws.
        switch (triplet.substring(0, dot)) {
            case "icmpAvgRtt": return makeVariable(MonitoringDataType.Double, 10 + rnd.nextGaussian() / 2);
            case "icmpMinRtt": return makeVariable(MonitoringDataType.Double,  8 + rnd.nextGaussian() / 2);
            case "icmpMaxRtt": return makeVariable(MonitoringDataType.Double, 12 + rnd.nextGaussian() / 2);
            case "icmpLoss": return makeVariable(MonitoringDataType.Double, 0);
        }
        return makeVariable(MonitoringDataType.Gauge, 0);
    }
}
