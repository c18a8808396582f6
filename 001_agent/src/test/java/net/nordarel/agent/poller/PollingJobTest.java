/*
 * End-to-end test of bulk polling: it starts an agent process and feeds it bulk requests in two
 * formats, device 1 as two protobuf fragments and device 2 as one legacy object. It then opens
 * polling cycle 5 with a legacy start message and joins it with a protobuf one, and reads what the
 * agent publishes. The checks cover per-device SOC and EOC ordering, a final ALLDONE for cycle 5,
 * SNMP and ICMP values, the stored request file, and find_agent answers. Order matters: nothing is
 * sent before STARTED appears, and no cycle starts before both reassembly log lines.
 */
package net.nordarel.agent.poller;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.nordarel.agent.TestEnv;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;
import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The bulk polling job end to end: the server stand-in sends bulk requests and start-to-poll
 * messages to an agent started by bin/agent, which polls Debian's snmpd and pings with fping.
 */
class PollingJobTest {

    /**
     * Runs once for the class; Kafka and the test network must be up before any agent process is
     * started.
     */
    @BeforeAll
    static void environment() {
        TestEnv.kafka();
        TestEnv.testnet();
    }

    @Test
    void devicesArePolledBySnmpAndIcmpAndTheCycleEnds() throws Exception {
        List<ReqBlock> blocks = ServerStandIn.readBlocks(TestEnv.ROOT.resolve("stubs/blocks.json"));
        // Device 2's only block is built by hand with block number 1 and one handle; its triplet
        // "sysObjectID.2.0" is the key checked for device 2 further down.
        ReqBlock v3Block = new ReqBlock();
        v3Block.setBlockNum(1);
        v3Block.setHandles(Map.of("1.3.6.1.2.1.1.2.0", "sysObjectID.2.0"));

        // The second argument is extra configuration text for this agent instance.
        TestEnv.AgentProcess agent = new TestEnv.AgentProcess("polling", "monitor.gracePeriod = 2s");
        // Resources close in reverse order, so the watchers close first and the agent process
        // last; both watchers exist before anything is sent.
        try (agent; ServerStandIn server = agent.server();
             ServerStandIn.Watcher responses = server.watch("agent-response.{region}.pb");
             ServerStandIn.Watcher replies = server.watch("command-responses.pb")) {
            // messages that arrive before the poller is up are not handled
            assertTrue(agent.awaitOutput("STARTED", Duration.ofSeconds(90)), agent.output());
            // device 1 (v2c) in two protobuf fragments, device 2 (v3 authPriv) as a legacy object
            for (Agent.Service s : ServerStandIn.bulk(11, 1, TestEnv.DEVICE, "public", 3000, 2, 10, 1, blocks, 2)) {
                // The final argument to bulk is 2, which splits device 1's request into the two
                // fragments the agent must reassemble.
                server.send(s);
            }
            // The legacy bulk is built with a fragment count of 1, so its list holds a single
            // element and only that element is sent.
            server.sendLegacy(ServerStandIn.legacyBulk(12, 2, TestEnv.DEVICE, "v3authpriv", 3000, 2, 10, 1, List.of(v3Block), 1).get(0));
            // Both reassembly log lines must appear before any start-to-poll is sent, or the cycle
            // could open without one of the devices.
            assertTrue(agent.awaitLog("agent.log", "bulk request reassembled: req devId=1", Duration.ofSeconds(30)));
            assertTrue(agent.awaitLog("agent.log", "bulk request reassembled: req devId=2", Duration.ofSeconds(30)));
            // a legacy start-to-poll asking for protobuf output opens cycle 5
            server.sendLegacy(ServerStandIn.legacyStart(5, 1, TestEnv.DEVICE, 30000, 0, true));
            // Waiting for cycle 5's first response before the second start message ensures device
            // 2 joins a cycle that is already open.
            List<Object> first = responses.poll(Duration.ofSeconds(30), 1);
            // a protobuf start-to-poll joins the open cycle
            server.send(ServerStandIn.start(5, 2, TestEnv.DEVICE, 30000, 0));
            // The rest of the cycle is added to the same list in arrival order, so the last
            // element can be checked for ALLDONE.
            first.addAll(responses.poll(Duration.ofSeconds(60), 10));

            // Every message on this topic is cast to Agent.Response; any other type would fail the
            // test here with a ClassCastException.
            List<Agent.Response> got = first.stream().map(Agent.Response.class::cast).collect(Collectors.toList());
            Agent.Response allDone = got.get(got.size() - 1);
            assertEquals(Agent.Response.Role.ALLDONE, allDone.getRole(), got.toString());
            assertEquals(5, allDone.getCycleNumber());

            // Filtering keeps arrival order, so SOC must be device 1's first response and EOC its
            // last.
            List<Agent.Response> dev1 = got.stream().filter(r -> r.getDeviceID() == 1).collect(Collectors.toList());
            assertEquals(Agent.Response.Role.SOC, dev1.get(0).getRole());
            assertEquals(Agent.Response.Role.EOC, dev1.get(dev1.size() - 1).getRole());
            // The snmpd under test reports this sysObjectID, and the same value is expected for
            // both devices.
            assertEquals("1.3.6.1.4.1.8072.3.2.10", value(dev1, "sysObjectID.1.0").getVariables(0).getOIDValue());
            assertTrue(value(dev1, "sysUpTime.1.0").getVariables(0).getTimeTick() > 0);
            SNMP.Variables ifDescr = value(dev1, "ifDescr.1.0");
            assertTrue(ifDescr.getVariablesList().stream().anyMatch(v -> v.getOctetString().toStringUtf8().equals("lo")), ifDescr.toString());
            // Loss must be exactly 0.0 and the average round-trip time above zero, so the fping
            // results must come from a reachable device.
            assertEquals(0.0, value(dev1, "icmpLoss.1.0").getVariables(0).getDouble());
            assertTrue(value(dev1, "icmpAvgRtt.1.0").getVariables(0).getDouble() > 0);
            // This key has no suffix, unlike the other triplets; device 1's value is expected to
            // be 2.
            SNMP.Variables responseCounter = value(dev1, "responseCounter");
            assertEquals(2, responseCounter.getVariables(0).getCounter64());

            List<Agent.Response> dev2 = got.stream().filter(r -> r.getDeviceID() == 2).collect(Collectors.toList());
            assertEquals("1.3.6.1.4.1.8072.3.2.10", value(dev2, "sysObjectID.2.0").getVariables(0).getOIDValue());

            // the requests are stored per device under VAR_DIR/requests
            assertTrue(Files.exists(agent.dir.resolve("var/requests/1/1.pb")));

            // find_agent answers only for an address polled in the last 5 minutes
            server.send(ServerStandIn.command(21, "find_agent", List.of("198.51.100.99"), ""));
            // Only TEST_DEVICE was polled, so only command 22 should get a reply and command 21
            // should get none.
            server.send(ServerStandIn.command(22, "find_agent", List.of(TestEnv.DEVICE), ""));
            // Polling allows up to two replies, so an unexpected answer to command 21 would show
            // up as a second element.
            List<Object> found = replies.poll(Duration.ofSeconds(20), 2);
            assertEquals(1, found.size(), found.toString());
            Agent.CommandResponse yes = (Agent.CommandResponse) found.get(0);
            assertEquals(22, yes.getID());
            assertEquals(List.of("yes"), yes.getTextList());
        }
    }

    /**
     * Returns the values of the first response whose map holds the triplet; the assertFalse
     * reports the triplet and all responses before get() could throw NoSuchElementException on an
     * empty stream.
     */
    private static SNMP.Variables value(List<Agent.Response> responses, String triplet) {
        Predicate<Agent.Response> has = r -> r.getValuesMap().containsKey(triplet);
        assertFalse(responses.stream().noneMatch(has), triplet + " in " + responses);
        return responses.stream().filter(has).findFirst().get().getValuesMap().get(triplet);
    }
}
