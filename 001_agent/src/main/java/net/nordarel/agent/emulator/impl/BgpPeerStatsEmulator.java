/*
 * Emulates BGP peer statistics chosen by the first dot-separated part of the triplet. Each case
 * seeds a deterministic random source with the triplet hash plus the timestamp, divided by a
 * window length. A value therefore holds steady within its window and repeats for the same inputs.
 */
package net.nordarel.agent.emulator.impl;

import net.nordarel.agent.emulator.ComponentEmulatorFactory;
import net.nordarel.agent.emulator.MonitoringDataType;
import net.nordarel.proto.SNMP;

public class BgpPeerStatsEmulator extends CommonComponentEmulator {

    public BgpPeerStatsEmulator(long pollingIntervalMs) {
        super(pollingIntervalMs);
    }


    @Override
    public SNMP.Variable getValue(String handle, long timestamp) {
        String triplet = ComponentEmulatorFactory.getTriplet(handle);
        MonitoringDataType dataType = ComponentEmulatorFactory.getDataType(handle);
        long hash = triplet.hashCode();
        String[] comps = triplet.split("\\.");

        switch (comps[0]) {
            case "bgpPeerAdminStatus": {
                // value is picked per 1-hour window
                long seed = hash + timestamp;
                // Integer division turns hash plus time into a window index; sums of 7_200_000 and
                // 10_799_999 both give seed 2, and so the same value.
                seed /= 3600_000L;  // 1-hour window
                long value = getIntervalValue(handle, seed, 1,  2);
                return makeVariable(dataType, value);
            }

            case "bgpPeerState": {
                // state is picked per 1-hour window
                long seed = hash + timestamp;
                seed /= 3600_000L;  // 1-hour window
                long value = getIntervalValue(handle, seed, 1,  6);
                return makeVariable(dataType, value);
            }

            case "bgpPeerInUpdates": {
                // growing counter, noise changes every 10 minutes
                long seed = hash + timestamp;
                seed /= 600_000L;  // 10-min window
                // The counter is stored per handle in the inherited counters map. Each call adds a
                // per-counter slope of at most 200 plus noise, and the total wraps once it passes
                // Integer.MAX_VALUE.
                return makeVariable(dataType, emulateCounter(handle, seed, 200, Integer.MAX_VALUE, 200));
            }

            case "bgpPeerAcceptedPrefixes": {
                // varies in range from 70 to 100
                long seed = hash + timestamp;
                seed /= 600_000L;  // 10-min window
                return makeVariable(dataType,  getIntervalValue(handle, seed,70, 100));
            }

            case "bgpPeerRejectedPrefixes": {
                // varies in range from 7 to 10
                long seed = hash + timestamp;
                seed /= 600_000L;  // 10-min window
                return makeVariable(dataType, getIntervalValue(handle, seed, 7, 10));
            }

            default: {
                // Names not matched above get twice the absolute value of a Gaussian seeded
                // without any window, so the value changes with every distinct timestamp.
                return makeVariable(dataType, 2 * Math.abs(predictableRandom(hash + timestamp)));
            }
        }
    }
}
