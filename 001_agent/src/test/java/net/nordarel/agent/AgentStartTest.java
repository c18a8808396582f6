/*
 * End-to-end tests that start the agent as a separate process against the broker that
 * TestEnv.kafka() starts once. One test runs a full life: startup output, pid and log files, a
 * refused second instance, the web endpoints, and status records going from online to offline at
 * stop. The other checks that a start with bad configuration or environment exits with status 1
 * and prints why.
 */
package net.nordarel.agent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Starts the agent with bin/agent against the real broker, as its users start it.
 */
class AgentStartTest {

    @BeforeAll
    static void broker() {
        TestEnv.kafka();
    }

    @Test
    void startedAgentServesStatusLocksItsPidAndGoesOfflineAtStop() throws Exception {
        TestEnv.AgentProcess agent = new TestEnv.AgentProcess("start", "");
        try (agent; ServerStandIn server = agent.server();
             ServerStandIn.Watcher status = server.watch("nsg-status")) {
            // Waits up to 90 seconds for a STARTED line; on failure the message is the whole
            // output so far.
            assertTrue(agent.awaitOutput("STARTED", Duration.ofSeconds(90)), agent.output());

            Path log = agent.dir.resolve("log");
            // The pid file must hold this process's own pid, which the second start below must
            // report.
            assertEquals(String.valueOf(agent.process.pid()), Files.readString(log.resolve("pid")).trim());
            assertTrue(Files.size(log.resolve("agent.log")) > 0);
            // agent.log has one appender: no later logger rolls the root logger's first lines away
            assertTrue(Files.readString(log.resolve("agent.log")).contains("LOGS_DIR="));

            // a second agent with the same LOG_DIR stops at once, naming the first
            Process second = TestEnv.AgentProcess.start(agent.dir, agent.config);
            // The second process shares the directory and the config. It must exit by itself
            // within 60 seconds, with status 1, and print the first process's pid.
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, second.exitValue());
            assertTrue(new String(second.getInputStream().readAllBytes()).contains("pid=" + agent.process.pid()));

            // get returns the status code, a newline and the body, so "200\nok" means HTTP 200
            // with the body ok.
            assertEquals("200\nok", agent.get("/healthz").trim());
            String varz = agent.get("/varz");
            assertTrue(varz.startsWith("200\n"), varz);
            for (String m : List.of("NetSpyGlass.areaName=" + agent.area, "NetSpyGlass.region=" + agent.region,
                    "NetSpyGlass.icmpSent=0", "NetSpyGlass.brokenConfigCount=0", "JVM.jvmMemUsed=", "OS.cpuUsage=")) {
                assertTrue(varz.contains(m), m);
            }
            assertTrue(agent.get("/varj").contains("\"hostAddress\""));

            List<Object> records = status.poll(Duration.ofSeconds(30), 1);
            assertEquals(1, records.size());
            String json = (String) records.get(0);
            assertTrue(json.contains("\"offline\":false") && json.contains("\"areaName\""), json);

            // Stopping early lets the status topic be read after shutdown; the later close by
            // try-with-resources meets a dead process and returns at once.
            agent.close();
            List<Object> last = status.poll(Duration.ofSeconds(20), 5);
            assertTrue(last.stream().anyMatch(r -> ((String) r).contains("\"offline\":true")), last.toString());
        }
    }

    @Test
    void missingRegionOrHomeStopsTheStartWithItsMessage() throws Exception {
        // The override is appended after the shipped config, so region = null replaces its region;
        // the agent must name the missing region and never print STARTED.
        try (TestEnv.AgentProcess agent = new TestEnv.AgentProcess("noregion", "region = null")) {
            assertTrue(agent.awaitOutput("Configuration must specify region", Duration.ofSeconds(60)), agent.output());
            assertFalse(agent.output().contains("STARTED"));
        }

        Path dir = TestEnv.ROOT.resolve("target/test-agents/nohome-" + TestEnv.newArea());
        Files.createDirectories(dir);
        // Runs Main directly through java with CONFIG, LOG_DIR and VAR_DIR but no HOME property;
        // the ':' classpath separator ties this to Unix-like hosts.
        Process p = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-DCONFIG=" + TestEnv.ROOT.resolve("001_agent/conf/agent.conf"), "-DLOG_DIR=" + dir, "-DVAR_DIR=" + dir.resolve("var"),
                "-cp", TestEnv.ROOT.resolve("target/classes") + ":" + TestEnv.ROOT.resolve("target/lib/*"),
                "net.nordarel.agent.Main").redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("Missing required property HOME"), out);

        // no log file can be made in LOG_DIR (a path below a plain file): the start names it and goes on
        Path logDir = Files.writeString(dir.resolve("plain-file"), "").resolve("log");
        // LOG_DIR now lies under a plain file. The output must report the failed log file and
        // still reach the HOME check, so the log failure alone does not end the start.
        p = new ProcessBuilder("java", "--add-opens", "java.base/java.lang=ALL-UNNAMED",
                "-DCONFIG=" + TestEnv.ROOT.resolve("001_agent/conf/agent.conf"), "-DLOG_DIR=" + logDir, "-DVAR_DIR=" + dir.resolve("var"),
                "-cp", TestEnv.ROOT.resolve("target/classes") + ":" + TestEnv.ROOT.resolve("target/lib/*"),
                "net.nordarel.agent.Main").redirectErrorStream(true).start();
        out = new String(p.getInputStream().readAllBytes());
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(1, p.exitValue());
        assertTrue(out.contains("Can not create log file 'agent.log'") && out.contains("Missing required property HOME"), out);
    }
}
