package net.nordarel.agent.emulator;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import net.nordarel.agent.fping.FPingRunner;
import net.nordarel.agent.fping.FPingStats;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class EmulatedFPingTest {

    /**
     * In emulator mode fping is not run (its path does not exist) and every address, however the list is
     * spaced, gets 10/10 packets with no loss and min/avg/max rtt around 8/10/12 ms.
     */
    @Test
    void emulatorAnswersEveryAddressWithoutRunningFping() throws Exception {
        List<String> addresses = IntStream.range(0, 200).mapToObj(i -> "10.1." + (i / 250) + "." + (i % 250 + 1))
                .collect(Collectors.toList());
        FPingRunner runner = new FPingRunner("  " + String.join("  ", addresses) + " ", "/nonexistent/fping",
                "-C 10 -q", true);

        CompletableFuture<Stream<FPingStats>> pings = runner.pings();
        assertTrue(pings.isDone() && !pings.isCompletedExceptionally(), "answered at once, without a process");
        List<FPingStats> stats = pings.get().collect(Collectors.toList());

        assertEquals(addresses, stats.stream().map(s -> s.address).collect(Collectors.toList()));
        for (FPingStats s : stats) {
            assertEquals(10, s.xmt);
            assertEquals(10, s.rcv);
            assertEquals(0.0, s.loss);
            assertEquals(8, s.minRtt, 3, s.toString());
            assertEquals(10, s.avgRtt, 3, s.toString());
            assertEquals(12, s.maxRtt, 3, s.toString());
        }
        // over 200 addresses the means sit well within 0.3 ms of 8/10/12, so swapped fields show
        assertEquals(8, stats.stream().mapToDouble(s -> s.minRtt).average().orElseThrow(), 0.3);
        assertEquals(10, stats.stream().mapToDouble(s -> s.avgRtt).average().orElseThrow(), 0.3);
        assertEquals(12, stats.stream().mapToDouble(s -> s.maxRtt).average().orElseThrow(), 0.3);
    }
}
