package net.nordarel.agent.fping;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FPingRunnerTest {

    @TempDir
    Path dir;

    /**
     * A fake fping 5.1 that prints what {@code fping -q -c 10} prints on stderr for a
     * reachable host, a silent one, an unreachable one and one answering with duplicates, plus a
     * line of another kind, and exits 1 as fping does when some hosts did not answer.
     */
    private Path fakeFping() throws Exception {
        Path script = dir.resolve("fping");
        Files.writeString(script, String.join("\n",
                "#!/bin/sh",
                "cat >&2 <<'EOF'",
                "ICMP Host Unreachable from 198.51.100.1 for ICMP Echo sent to 198.51.100.12",
                "198.51.100.10 : xmt/rcv/%loss = 10/10/0%, min/avg/max = 0.05/0.07/0.10",
                "198.51.100.11 : xmt/rcv/%loss = 10/0/100%",
                "198.51.100.13 : xmt/rcv/%return = 10/12/120%, min/avg/max = 1.5/2.5/3.5",
                "fping: option requires an argument -- 'x'",
                "EOF",
                "exit 1",
                ""));
        assertTrue(script.toFile().setExecutable(true));
        return script;
    }

    @Test
    void summaryLinesBecomeStatsAndLostHostsHaveNoRtt() throws Exception {
        FPingRunner runner = new FPingRunner("198.51.100.10 198.51.100.11 198.51.100.12 198.51.100.13",
                fakeFping().toString(), "-q -c 10", false);
        Map<String, FPingStats> stats = runner.pings().get(10, TimeUnit.SECONDS)
                .collect(Collectors.toMap(s -> s.address, Function.identity()));

        assertEquals(4, stats.size(), stats.toString());

        FPingStats ok = stats.get("198.51.100.10");
        assertEquals(10, ok.xmt);
        assertEquals(10, ok.rcv);
        assertEquals(0.0, ok.loss);
        assertEquals(0.05, ok.minRtt);
        assertEquals(0.07, ok.avgRtt);
        assertEquals(0.10, ok.maxRtt);

        FPingStats silent = stats.get("198.51.100.11");
        assertEquals(10, silent.xmt);
        assertEquals(0, silent.rcv);
        assertEquals(100.0, silent.loss);
        assertTrue(Double.isNaN(silent.minRtt) && Double.isNaN(silent.avgRtt) && Double.isNaN(silent.maxRtt));

        FPingStats unreachable = stats.get("198.51.100.12");
        assertEquals(0, unreachable.rcv);
        assertEquals(100.0, unreachable.loss);
        assertTrue(Double.isNaN(unreachable.avgRtt));

        // more replies than requests (duplicates): no loss
        FPingStats duplicates = stats.get("198.51.100.13");
        assertEquals(12, duplicates.rcv);
        assertEquals(0.0, duplicates.loss);
        assertEquals(2.5, duplicates.avgRtt);
        assertEquals(3.5, duplicates.maxRtt);
    }

    /** Run by the test below in a JVM of its own: prints how many stats fping gave. */
    public static void main(String[] args) throws Exception {
        System.out.println("stats: " + new FPingRunner("198.51.100.10 198.51.100.11", args[0], "-q -c 10", false)
                .pings().get(10, TimeUnit.SECONDS).count());
    }

    @Test
    void runsOnAJvmThatDoesNotOpenJavaLang() throws Exception {
        // bin/agent and the build open java.lang to the agent; a plain java does not
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), getClass().getName(), fakeFping().toString())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("stats: 4"), out);
    }
}
