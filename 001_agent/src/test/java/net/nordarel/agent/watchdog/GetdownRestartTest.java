/*
 * Starts an agent through scripts/getdown.sh and waits for the script to exit with status 0, then
 * reads the agent's pid from log/pid. It sends a legacy restart command and checks the reply. It
 * then polls the pid file until another live pid appears, and sends an fping command that the new
 * agent must answer. Whatever process holds the pid file at the end is destroyed.
 */
package net.nordarel.agent.watchdog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.TestEnv;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * With monitor.restartToUnhealthy = false, an agent started through getdown (scripts/getdown.sh)
 * relaunches itself through getdown on a restart command: a new agent process takes the pid file
 * and answers the next command.
 */
class GetdownRestartTest {

    @Test
    void restartCommandRelaunchesTheAgentThroughGetdown() throws Exception {
        TestEnv.kafka();
        // With fpingPath empty, the fping command gets a fixed answer, which shows the relaunched
        // agent reads the same configuration.
        TestEnv.AgentProcess agent = new TestEnv.AgentProcess(TestEnv.ROOT.resolve("scripts/getdown.sh"), "getdown",
                "monitor.restartToUnhealthy = false\nmonitor.fpingPath = \"\"");
        Path pidFile = agent.dir.resolve("log/pid");
        try (agent; ServerStandIn server = agent.server();
             ServerStandIn.Watcher replies = server.watch("command-responses")) {
            // The script exits while the agent keeps running on its own; the wait is bounded at 90
            // s.
            assertTrue(agent.process.waitFor(90, TimeUnit.SECONDS), agent.output());
            assertEquals(0, agent.process.exitValue(), agent.output());
            long first = pid(pidFile);
            // The pid the script prints must match the pid file, which ties the file to this
            // launch.
            assertTrue(agent.output().contains("agent pid=" + first), agent.output());

            server.sendLegacy(ServerStandIn.legacyCommand(50, "restart", List.of("all"), ""));
            // The restart reply arrives before the agent goes down, and it must mention the 5 s
            // delay.
            CmdResp restart = (CmdResp) replies.poll(Duration.ofSeconds(60), 1).get(0);
            assertTrue(restart.getText().get(0).contains("will restart in 5s"), restart.toString());

            // The loop polls every 500 ms until the pid differs from the first and is
            // non-negative, or 90 s pass; -1 covers a missing or half-written file.
            long second = first;
            for (long deadline = System.currentTimeMillis() + 90_000;
                 (second == first || second < 0) && System.currentTimeMillis() < deadline; Thread.sleep(500)) {
                second = pid(pidFile);
            }
            assertNotEquals(first, second, "no new agent in the pid file");
            // A different number alone is not enough: the process it names must exist.
            assertTrue(ProcessHandle.of(second).isPresent(), "agent " + second + " is not running");

            server.sendLegacy(ServerStandIn.legacyCommand(51, "fping", List.of(TestEnv.DEVICE), ""));
            CmdResp answer = (CmdResp) replies.poll(Duration.ofSeconds(90), 1).get(0);
            // Matching the id confirms this answer is for command 51, the one sent after the
            // restart.
            assertEquals(51, answer.getId());
            assertTrue(answer.toString().contains("Path to fping executable is not set"), answer.toString());
        } finally {
            // the agents run detached from the script: stop the one that holds the pid file
            ProcessHandle.of(pid(pidFile)).ifPresent(p -> p.destroy());
        }
    }

    /** The pid in LOG_DIR/pid, or -1 while it is missing or being written. */
    private static long pid(Path pidFile) {
        try {
            // trim drops the trailing newline, and an empty file throws NumberFormatException,
            // which gives -1.
            return Long.parseLong(Files.readString(pidFile).trim());
        } catch (IOException | NumberFormatException e) {
            return -1;
        }
    }
}
