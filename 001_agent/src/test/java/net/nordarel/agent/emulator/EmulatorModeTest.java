package net.nordarel.agent.emulator;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.nordarel.agent.TestEnv;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.proto.Agent;
import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An agent started in emulator mode answers a bulk poll with emulated values and emulated ping
 * figures, sending nothing to the device.
 */
class EmulatorModeTest {

    @Test
    void bulkPollIsAnsweredWithEmulatedValues() throws Exception {
        TestEnv.kafka();
        List<ReqBlock> blocks = ServerStandIn.readBlocks(TestEnv.ROOT.resolve("stubs/emulator-blocks.json"));

        // The fping path is made unusable on purpose, so any ping figures that arrive must come
        // from the emulator.
        TestEnv.AgentProcess agent = new TestEnv.AgentProcess("emulator", "monitor.fpingPath = \"/nonexistent/fping\"", "-Demulator=true");
        try (agent; ServerStandIn server = agent.server();
             ServerStandIn.Watcher responses = server.watch("agent-response.{region}.pb")) {
            assertTrue(agent.awaitOutput("STARTED", Duration.ofSeconds(90)), agent.output());
            server.send(ServerStandIn.bulk(31, 7, TestEnv.DEVICE, "public", 3000, 2, 10, 1, blocks, 1).get(0));
            // The start message refers to device 7, so it is sent only after the log shows that
            // device's bulk request was reassembled.
            assertTrue(agent.awaitLog("agent.log", "bulk request reassembled: req devId=7", Duration.ofSeconds(30)));
            server.sendLegacy(ServerStandIn.legacyStart(1, 7, TestEnv.DEVICE, 20000, 0, true));

            // Waits up to 60 s for six responses and keeps only the DATA ones; exactly two are
            // expected among them.
            List<Agent.Response> data = responses.poll(Duration.ofSeconds(60), 6).stream().map(Agent.Response.class::cast)
                    .filter(r -> r.getRole() == Agent.Response.Role.DATA).collect(Collectors.toList());
            assertEquals(2, data.size(), data.toString());
            Map<String, Double> values = data.stream().flatMap(r -> r.getValuesMap().entrySet().stream())
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> {
                        var v = e.getValue().getVariables(0);
                        // Emulated values come as double, Counter64 or gauge, so each is widened
                        // to a double to allow one map of numeric checks.
                        return v.hasDouble() ? v.getDouble() : v.hasCounter64() ? v.getCounter64() : (double) v.getGauge();
                    }));
            assertTrue(values.containsKey("ifHCInOctets.7.1"), values.toString());
            // Keys end in the device ID 7, and CPU utilisation must stay within 0 to 100 percent.
            assertTrue(values.get("cpuUtil.7.0") >= 0 && values.get("cpuUtil.7.0") <= 100, values.toString());
            // emulated ping figures, fping is not run
            assertEquals(0.0, values.get("icmpLoss.7.0"));
            assertTrue(values.get("icmpAvgRtt.7.0") > 1, values.toString());
        }
    }
}
