package net.nordarel.agent.watchdog;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.nordarel.agent.TestEnv;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The restart command with monitor.restartToUnhealthy=true: the agent replies, then marks itself
 * unhealthy after 5 s; a second restart while one is pending answers WARNING.
 */
class RestartCommandTest {

    @Test
    void restartTurnsTheAgentUnhealthy() throws Exception {
        TestEnv.kafka();
        TestEnv.AgentProcess agent = new TestEnv.AgentProcess("restart",
                "monitor.restartToUnhealthy = true\nmonitor.fpingPath = \"\"");
        try (agent; ServerStandIn server = agent.server();
             ServerStandIn.Watcher replies = server.watch("command-responses")) {
            assertTrue(agent.awaitOutput("STARTED", Duration.ofSeconds(90)), agent.output());
            assertEquals("200\nok", agent.get("/healthz").trim());

            // fping with no path set is refused
            server.sendLegacy(ServerStandIn.legacyCommand(40, "fping", List.of(TestEnv.DEVICE), ""));
            CmdResp noPath = (CmdResp) replies.poll(Duration.ofSeconds(30), 1).get(0);
            assertTrue(noPath.toString().contains("Path to fping executable is not set"), noPath.toString());

            server.sendLegacy(ServerStandIn.legacyCommand(41, "restart", List.of("all"), ""));
            server.sendLegacy(ServerStandIn.legacyCommand(42, "restart", List.of("all"), ""));
            // each reply is sent on its own thread, so they may come in either order
            Map<Long, CmdResp> got = replies.poll(Duration.ofSeconds(30), 2).stream().map(CmdResp.class::cast)
                    .collect(Collectors.toMap(CmdResp::getId, r -> r));
            assertEquals(Set.of(41L, 42L), got.keySet(), got.toString());
            assertEquals(CmdResp.STATUS.OK, got.get(41L).getStatus());
            assertTrue(got.get(41L).getText().get(0).contains("will restart in 5s"), got.toString());
            assertEquals(CmdResp.STATUS.WARNING, got.get(42L).getStatus());
            assertTrue(got.get(42L).getText().get(0).contains("restart has already been scheduled"), got.toString());

            assertTrue(agent.awaitOutput("AGENT: Entering unhealthy state: RESTART command received", Duration.ofSeconds(20)));
            assertTrue(agent.get("/healthz").startsWith("500"));
            assertTrue(agent.process.isAlive());
        }
    }
}
