/*
 * Sends remote commands and SNMP queries to one agent process, shared by all tests, and checks its
 * replies on the command-response topics. Each test first calls mode to switch the agent between
 * legacy and Protobuf output, then sends its commands and collects the replies with run. Each test
 * uses its own command IDs, because replies are matched by ID.
 */
package net.nordarel.agent.commands;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import net.nordarel.agent.TestEnv;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;
import net.nordarel.stubs.ServerStandIn;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Remote commands and queries, sent by the server stand-in to an agent started by bin/agent, on
 * both intake paths; the replies come back on command-responses (.pb in protobuf mode).
 */
class RemoteCommandsTest {
    /**
     * Gives each start-to-poll that mode sends a new cycle number.
     */
    private static final AtomicInteger cycle = new AtomicInteger();
    private static TestEnv.AgentProcess agent;
    private static ServerStandIn server;

    @BeforeAll
    static void startAgent() throws Exception {
        TestEnv.kafka();
        TestEnv.testnet();
        agent = new TestEnv.AgentProcess("commands", "");
        server = agent.server();
        assertTrue(agent.awaitOutput("STARTED", Duration.ofSeconds(90)), agent.output());
    }

    @AfterAll
    static void stopAgent() throws Exception {
        server.close();
        agent.close();
    }

    /** Switches the agent's output mode by a legacy start-to-poll, and waits until it is in force. */
    private static void mode(boolean protobuf) {
        try (ServerStandIn.Watcher w = server.watch(protobuf ? "agent-response.{region}.pb" : "agent-response.{region}")) {
            // The last flag picks Protobuf or legacy output. The watcher on the matching
            // agent-response topic must see one record within 30 seconds before the switch counts.
            server.sendLegacy(ServerStandIn.legacyStart(cycle.incrementAndGet(), 99, TestEnv.DEVICE, 20000, 0, protobuf));
            assertEquals(1, w.poll(Duration.ofSeconds(30), 1).size());
        }
    }

    /** Sends the commands and collects the replies until each ID has its completed reply. */
    private static List<Object> run(ServerStandIn.Watcher replies, int completed, Duration max) {
        // Each poll waits only for the time left. If the deadline passes, run returns what
        // arrived, and the callers' asserts then fail.
        List<Object> got = new java.util.ArrayList<>();
        long deadline = System.currentTimeMillis() + max.toMillis();
        while (got.stream().filter(RemoteCommandsTest::isCompleted).count() < completed && System.currentTimeMillis() < deadline) {
            got.addAll(replies.poll(Duration.ofMillis(deadline - System.currentTimeMillis()), 1));
        }
        return got;
    }

    private static boolean isCompleted(Object r) {
        // A Protobuf reply carries a completed flag; a legacy CmdResp is checked through its
        // toString, which prints completed=true once it is finished.
        return r instanceof Agent.CommandResponse ? ((Agent.CommandResponse) r).getCompleted()
                : r.toString().contains("completed=true");
    }

    private static List<Agent.CommandResponse> of(List<Object> replies, long id) {
        // Casts every reply to the Protobuf type, so it suits only watchers in Protobuf mode; the
        // list keeps arrival order, so its last entry is the final reply of that ID.
        return replies.stream().map(Agent.CommandResponse.class::cast).filter(r -> r.getID() == id).collect(Collectors.toList());
    }

    @Test
    void externalProgramCommandsStreamTheirOutputAsLegacyReplies() {
        // In legacy mode, replies arrive on command-responses as Java-serialized CmdResp objects.
        mode(false);
        try (ServerStandIn.Watcher replies = server.watch("command-responses")) {
            server.sendLegacy(ServerStandIn.legacyCommand(101, "fping", List.of(TestEnv.DEVICE, "-c", "2"), ""));
            server.sendLegacy(ServerStandIn.legacyCommand(102, "traceroute", List.of("-n", "-q", "1", "-w", "1", TestEnv.DEVICE), ""));
            server.sendLegacy(ServerStandIn.legacyCommand(103, "ping", List.of(TestEnv.DEVICE), ""));
            server.sendLegacy(ServerStandIn.legacyCommand(104, "tail", List.of("all", "-n", "5", agent.config.toString()), ""));
            // Waits up to 60 seconds for four completed replies; a command may stream several
            // replies, so the checks below use the last one of each ID.
            List<CmdResp> got = run(replies, 4, Duration.ofSeconds(60)).stream().map(CmdResp.class::cast).collect(Collectors.toList());

            for (long id = 101; id <= 104; id++) {
                long i = id;
                List<CmdResp> r = got.stream().filter(c -> c.getId() == i).collect(Collectors.toList());
                CmdResp last = r.get(r.size() - 1);
                assertEquals(CmdResp.STATUS.OK, last.getStatus(), r.toString());
                assertTrue(last.toString().contains("completed=true"), r.toString());
                String text = r.stream().flatMap(c -> c.getText().stream()).collect(Collectors.joining("\n"));
                // Sets what each output must contain: the tail (104) of the agent's config must
                // show the offset-reset line that TestEnv appended, ping (103) must report
                // "result: true", and fping and traceroute must name the device.
                assertTrue(text.contains(id == 104 ? "kafka.consumer.auto.offset.reset" : id == 103 ? "result: true" : TestEnv.DEVICE), text);
            }
        }
    }

    @Test
    void snmpCommandsAndQueriesAnswerFromTheDevice() {
        // Protobuf mode, so every reply, even one to a legacy query, is an Agent.CommandResponse
        // on command-responses.pb.
        mode(true);
        try (ServerStandIn.Watcher replies = server.watch("command-responses.pb")) {
            server.send(ServerStandIn.command(201, "snmpget", List.of("all", "127.0.0.1", "1.3.6.1.2.1.1.2.0", "3000"), ""));
            server.send(ServerStandIn.command(202, "snmpwalk", List.of("all", "127.0.0.1", "1.3.6.1.2.1.2.2.1.2", "3000", "1"), ""));
            server.send(ServerStandIn.command(203, "discover-snmp-access", List.of("all", "127.0.0.1"), ""));
            // The same GET as 201, sent as a query with the v3authpriv configuration; 205 walks
            // through a legacy query, yet its reply still comes in Protobuf form.
            server.send(ServerStandIn.query(204, SNMP.Query.Type.GET, "127.0.0.1", "v3authpriv", "", 3000, 0, "",
                    List.of("1.3.6.1.2.1.1.2.0")));
            server.sendLegacy(ServerStandIn.legacyQuery(205, SNMP.Query.Type.WALK, "127.0.0.1", "public", "", 3000, 0, "",
                    List.of("1.3.6.1.2.1.2.2.1.2")));
            List<Object> got = run(replies, 5, Duration.ofSeconds(60));

            Agent.CommandResponse get = of(got, 201).get(of(got, 201).size() - 1);
            assertEquals(Agent.CommandResponse.Status.OK, get.getStatus());
            assertEquals("1.3.6.1.4.1.8072.3.2.10", get.getResponse(0).getOIDValue());

            // the walk streams one value at a time, then ends OK
            List<Agent.CommandResponse> walk = of(got, 202);
            assertTrue(walk.size() > 2, walk.toString());
            assertEquals(Agent.CommandResponse.Status.OK, walk.get(walk.size() - 1).getStatus());
            assertTrue(walk.stream().flatMap(r -> r.getResponseList().stream()).anyMatch(v -> v.getOctetString().toStringUtf8().equals("lo")));

            // the highest SNMP version that answers
            assertEquals("{\"name\":\"v3authpriv\",\"type\":\"snmp\",\"version\":3}", of(got, 203).get(0).getText(0));

            // a query replies once, at completion
            assertEquals(1, of(got, 204).size());
            assertEquals("1.3.6.1.4.1.8072.3.2.10", of(got, 204).get(0).getResponse(0).getOIDValue());
            // The same holds for 205, and its one reply bundles at least two walked values.
            assertEquals(1, of(got, 205).size());
            assertTrue(of(got, 205).get(0).getResponseCount() >= 2);
        }
    }

    @Test
    void unknownForeignAndRepeatedCommandsAndBadArguments() {
        mode(true);
        try (ServerStandIn.Watcher replies = server.watch("command-responses.pb")) {
            // 301 is sent twice with the same ID; the ID list below holds it only once, so the
            // repeat must get no reply.
            server.send(ServerStandIn.command(301, "nosuch", List.of(), ""));
            server.send(ServerStandIn.command(301, "nosuch", List.of(), ""));
            // 302 names the region mars, not this agent's, and must get no reply at all.
            server.send(ServerStandIn.command(302, "ping", List.of(TestEnv.DEVICE), "mars"));
            // 303 lacks arguments, 304 gives a timeout that is not a number, and 305 and 306 send
            // empty argument lists; 307 names an undefined configuration. Each must answer ERROR
            // with its own message.
            server.send(ServerStandIn.command(303, "snmpget", List.of("all", "127.0.0.1"), ""));
            server.send(ServerStandIn.command(304, "snmpget", List.of("all", "127.0.0.1", "1.3.6.1.2.1.1.2.0", "soon"), ""));
            server.send(ServerStandIn.command(305, "ping", List.of(), ""));
            server.send(ServerStandIn.command(306, "discover-snmp-access", List.of(), ""));
            server.send(ServerStandIn.query(307, SNMP.Query.Type.GET, "127.0.0.1", "nosuch", "", 3000, 0, "",
                    List.of("1.3.6.1.2.1.1.2.0")));
            // Waits for six completed replies, then three more seconds to catch any extra reply,
            // such as one to the repeated 301 or to 302, which the exact sorted ID list would
            // reject.
            List<Object> got = run(replies, 6, Duration.ofSeconds(30));
            got.addAll(replies.poll(Duration.ofSeconds(3), 10));

            assertEquals(List.of(301L, 303L, 304L, 305L, 306L, 307L),
                    got.stream().map(r -> ((Agent.CommandResponse) r).getID()).sorted().collect(Collectors.toList()));
            assertTrue(got.stream().allMatch(r -> ((Agent.CommandResponse) r).getStatus() == Agent.CommandResponse.Status.ERROR));
            assertEquals("Unknown command 'nosuch'", of(got, 301).get(0).getError());
            assertTrue(of(got, 303).get(0).getError().contains("usage"));
            assertTrue(of(got, 304).get(0).getError().contains("can not parse timeout value 'soon'"));
            assertTrue(of(got, 305).get(0).getError().contains("argument list can not be empty"));
            assertTrue(of(got, 306).get(0).getError().contains("argument list can not be empty"));
            assertTrue(of(got, 307).get(0).getError().contains("Undefined polling configuration 'nosuch'"));
        }
    }
}
