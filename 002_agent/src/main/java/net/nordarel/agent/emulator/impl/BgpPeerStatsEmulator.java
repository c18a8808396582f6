/*
 * Produces BGP peer values from a seed made of the triplet's hash plus the timestamp, divided by a
 * window length, so states and prefix counts hold steady within each window. The update counter
 * instead grows on every call through the shared counter logic in CommonComponentEmulator.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;

import org.snmp4j.smi.Variable;

public class BgpPeerStatsEmulator extends CommonComponentEmulator {

    public BgpPeerStatsEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }

    @Override
    public Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);

        long hash = triplet.hashCode();
        String[] comps = triplet.split("\\.");

        switch (comps[0]) {
            case "bgpPeerAdminStatus": {
                // Adding the hash shifts window boundaries per triplet, and dividing by 3,600,000
                // changes the seed once per 3,600,000 timestamp units. Since max is exclusive, the
                // range 1 to 2 always yields 1.
                long seed = hash + timestamp;
                seed = seed / (3600 * 1000);
                long value = getIntervalValue(handle, seed, 1, 2);
                return makeVariable(dataType, value);
            }
            case "bgpPeerState": {
                long seed = hash + timestamp;
                seed = seed / (3600 * 1000);
                // Yields 1 to 5 inclusive, because getIntervalValue excludes max.
                long value = getIntervalValue(handle, seed, 1, 6);
                return makeVariable(dataType, value);
            }
            case "bgpPeerInUpdates": {
                long seed = hash + timestamp;
                seed = seed / (10 * 60 * 1000);
                // Adds at most 200 per call to this handle's running total and wraps past
                // Integer.MAX_VALUE. The noise part stays fixed within each 600,000-unit window.
                return makeVariable(dataType, emulateCounter(handle, seed, 200, Integer.MAX_VALUE, 200.0));
            }
            case "bgpPeerAcceptedPrefixes": {
                long seed = hash + timestamp;
                seed = seed / (10 * 60 * 1000);
                return makeVariable(dataType, getIntervalValue(handle, seed, 70, 100));
            }
            case "bgpPeerRejectedPrefixes": {
                long seed = hash + timestamp;
                seed = seed / (10 * 60 * 1000);
                return makeVariable(dataType, getIntervalValue(handle, seed, 7, 10));
            }
            default: {
                // Unlisted names give twice the absolute Gaussian for each distinct seed, so a
                // draw of -0.7 gives 1.4, which integer data types truncate to 1.
                return makeVariable(dataType, Math.abs(predictableRandom(hash + timestamp)) * 2);
            }
        }
    }
}
