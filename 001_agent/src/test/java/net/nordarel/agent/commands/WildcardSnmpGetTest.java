/*
 * Drives the snmpget command and SNMP queries through a RemoteCommandExecutor backed by a started
 * RealSnmpQueryManager. The executor's reply callback puts every CommandResponse into one shared
 * queue. Each test sends under its own ID and then calls reply(), which takes responses off the
 * queue until that ID appears; replies for other IDs are parked in early so a later wait can still
 * find them. run() keeps reading until the reply marked completed and requires it to be OK.
 * start() builds the shared executor once before all tests, and stop() shuts it down before the
 * query manager it uses.
 */
package net.nordarel.agent.commands;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.nordarel.agent.TestEnv;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The wildcard snmpget (an OID with "*") through the registered snmpget command, built as Agent
 * builds the RemoteCommandExecutor, against Debian's snmpd on 127.0.0.1 (scripts/testnet.sh); and
 * queries and commands that time out or fail there. snmpd does not answer the community "silent".
 */
class WildcardSnmpGetTest {
    /**
     * The tests expect this ifDescr entry to read "lo" on the test host, and the wildcard over
     * ifDescr must resolve to it.
     */
    private static final String IF_DESCR_1 = "1.3.6.1.2.1.2.2.1.2.1";

    /**
     * Seeded with the current time in milliseconds, so the IDs from send() are far above the fixed
     * IDs 401 to 403 used by the timeout and failure tests and cannot collide with them.
     */
    private static final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /**
     * A blocking queue lets reply() wait with a deadline instead of spinning.
     */
    private static final BlockingQueue<Agent.CommandResponse> replies = new LinkedBlockingQueue<>();
    /** Replies taken while waiting for another ID, kept for their own wait. */
    private static final List<Agent.CommandResponse> early = new ArrayList<>();
    private static RealSnmpQueryManager snmp;
    private static RemoteCommandExecutor executor;

    @BeforeAll
    static void start() throws Exception {
        TestEnv.testnet();
        // Agent sets NAME before it builds the executor; the replies carry it
        System.setProperty("NAME", "wildcard-test");
        // The two polling configs differ only in community; query() always picks "silent", so
        // every Agent.Query here goes unanswered.
        Config config = ConfigFactory.parseString("region = world\n"
                + "network.polling { public { protocol = snmp, version = 2, community = public }\n"
                + "silent { protocol = snmp, version = 2, community = silent } }\n"
                + "monitor.fpingPath = /usr/bin/fping\n");
        snmp = new RealSnmpQueryManager();
        snmp.start();
        // The reply callback casts each published value to CommandResponse, and the supplier
        // always returns the same fixed config.
        executor = new RemoteCommandExecutor("uuid-wildcard", "wildcard", "world", snmp,
                reason -> { }, () -> config,
                (topic, key, value, all) -> replies.add((Agent.CommandResponse) value),
                new PollingConfigurationManager(config));
    }

    @AfterAll
    static void stop() {
        // The executor is shut down first because it still holds the query manager.
        executor.shutdown();
        snmp.shutdown();
    }

    @Test
    void wildcardGetRepliesWithTheFirstMatchingOid() throws Exception {
        List<Agent.CommandResponse> got = run("1.3.6.1.2.1.2.2.1.2.*", "3000");

        List<SNMP.Variable> values = values(got);
        assertEquals(1, values.size(), got.toString());
        assertEquals(IF_DESCR_1, values.get(0).getOID());
        assertEquals("lo", values.get(0).getOctetString().toStringUtf8());
    }

    @Test
    void wildcardInsideTheOidIsMatchedOverBatches() throws Exception {
        // walks all of ifTable two at a time; the first OID of the form ifEntry.*.1 is ifIndex.1
        List<Agent.CommandResponse> got = run("1.3.6.1.2.1.2.2.1.*.1", "3000", "2");

        List<SNMP.Variable> values = values(got);
        assertEquals(1, values.size(), got.toString());
        assertEquals("1.3.6.1.2.1.2.2.1.1.1", values.get(0).getOID());
        assertEquals(1, values.get(0).getInt());
    }

    @Test
    void plainGetIsUnchanged() throws Exception {
        List<Agent.CommandResponse> got = run(IF_DESCR_1, "3000");

        List<SNMP.Variable> values = values(got);
        assertEquals(1, values.size(), got.toString());
        assertEquals("lo", values.get(0).getOctetString().toStringUtf8());
    }

    @Test
    void malformedWildcardIsAnError() throws Exception {
        // reply() is used directly, not run(), because run() would fail the test on the expected
        // non-OK status; the error text must quote the bad OID.
        Agent.CommandResponse r = reply(send("1.3.6*", "3000"), Duration.ofSeconds(20));
        assertEquals(Agent.CommandResponse.Status.ERROR, r.getStatus(), r.toString());
        assertTrue(r.getError().contains("1.3.6*"), r.getError());
    }

    @Test
    void queryTimesOutAfterTheTimeoutItGives() throws Exception {
        // 500 ms and 2 retries: the timeout reply comes after 1.5 s, not after the default 4 x 3 s
        executor.executeRemoteQuery(query(401, SNMP.Query.Type.GET, 500, "1.3.6.1.2.1.1.2.0"));

        // A 6 s wait lies between the expected 1.5 s (500 ms times 3 attempts) and the default 12
        // s, so a query that ignored its own timeout fails here.
        Agent.CommandResponse r = reply(401, Duration.ofSeconds(6));
        assertEquals(Agent.CommandResponse.Status.TIMEOUT, r.getStatus(), r.toString());
    }

    @Test
    void commandOrQueryThatFailsWhileRunningGetsAnErrorReply() throws Exception {
        // the address of the discovery is missing after "all"
        executor.executeRemoteCommand(Agent.Command.newBuilder().setID(402).setCommand("discover-snmp-access")
                .addArg("all").build());
        // a walk takes one OID
        executor.executeRemoteQuery(query(403, SNMP.Query.Type.WALK, 500, "1.3.6.1.2.1.1", "1.3.6.1.2.1.2"));

        // If 403 answers before 402, the wait for 402 parks it in early, and the next call to
        // reply() finds it there.
        for (long id : List.of(402L, 403L)) {
            Agent.CommandResponse r = reply(id, Duration.ofSeconds(10));
            assertEquals(Agent.CommandResponse.Status.ERROR, r.getStatus(), r.toString());
            assertTrue(r.getCompleted(), r.toString());
        }
    }

    private static Agent.Query query(long id, SNMP.Query.Type type, int timeoutMs, String... oids) {
        return Agent.Query.newBuilder().setID(id).setAddress("127.0.0.1").setPollingConfigName("silent")
                .setTimeoutMs(timeoutMs).setSNMP(SNMP.Query.newBuilder().setType(type).addAllOID(List.of(oids)))
                .build();
    }

    /** Runs snmpget on 127.0.0.1; the replies up to the completed one, which must be OK. */
    private static List<Agent.CommandResponse> run(String oid, String... rest) throws InterruptedException {
        // Each reply in the loop gets its own 20 s wait, so a multi-reply command may take longer
        // than 20 s in total.
        long id = send(oid, rest);
        List<Agent.CommandResponse> got = new ArrayList<>();
        Agent.CommandResponse r;
        do {
            r = reply(id, Duration.ofSeconds(20));
            got.add(r);
        } while (!r.getCompleted());
        assertEquals(Agent.CommandResponse.Status.OK, r.getStatus(), got.toString());
        return got;
    }

    private static long send(String oid, String... rest) {
        long id = ids.incrementAndGet();
        // The fixed arguments come first, then the command's own arguments from rest, such as
        // "3000" and "2".
        List<String> args = new ArrayList<>(List.of("all", "127.0.0.1", oid));
        args.addAll(List.of(rest));
        executor.executeRemoteCommand(Agent.Command.newBuilder().setID(id).setCommand("snmpget").addAllArg(args).build());
        return id;
    }

    private static Agent.CommandResponse reply(long id, Duration max) throws InterruptedException {
        // Removing inside the for-each is followed at once by a return, so the iterator is never
        // advanced again and no ConcurrentModificationException occurs.
        for (Agent.CommandResponse r : early) {
            if (r.getID() == id) {
                early.remove(r);
                return r;
            }
        }
        // The deadline is fixed once, so replies for other IDs do not extend the wait. Math.max
        // clamps a passed deadline to zero, and a null result then fails the assertion below.
        long deadline = System.nanoTime() + max.toNanos();
        while (true) {
            Agent.CommandResponse r = replies.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            assertNotNull(r, "no reply to " + id + " within " + max);
            if (r.getID() == id) {
                return r;
            }
            early.add(r);
        }
    }

    private static List<SNMP.Variable> values(List<Agent.CommandResponse> got) {
        // Flattens the SNMP variables of all collected replies in order, so a result split over
        // several replies is checked as one list.
        return got.stream().flatMap(r -> r.getResponseList().stream()).collect(Collectors.toList());
    }
}
