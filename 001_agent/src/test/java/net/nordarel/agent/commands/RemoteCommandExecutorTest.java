package net.nordarel.agent.commands;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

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
 * Commands and queries handed to the RemoteCommandExecutor, built as Agent builds it, with the
 * replies caught in place of the producer. No device answers the community "silent" on 127.0.0.1.
 */
class RemoteCommandExecutorTest {
    private static final BlockingQueue<Agent.CommandResponse> replies = new LinkedBlockingQueue<>();
    private static RealSnmpQueryManager snmp;
    private static RemoteCommandExecutor executor;

    @BeforeAll
    static void start() throws Exception {
        System.setProperty("NAME", "executor-test");
        Config config = ConfigFactory.parseString("region = world\n"
                + "network.polling { silent { protocol = snmp, version = 2, community = silent } }\n"
                + "monitor.fpingPath = /usr/bin/fping\n");
        snmp = new RealSnmpQueryManager();
        snmp.start();
        executor = new RemoteCommandExecutor("uuid-executor", "executor", "world", snmp,
                reason -> { }, () -> config,
                (topic, key, value, all) -> replies.add((Agent.CommandResponse) value),
                new PollingConfigurationManager(config));
    }

    @AfterAll
    static void stop() {
        executor.shutdown();
        snmp.shutdown();
    }

    @Test
    void queryTimesOutAfterTheTimeoutItGives() throws Exception {
        // 500 ms and 2 retries: the timeout reply comes after 1.5 s, not after the default 4 x 3 s
        executor.executeRemoteQuery(query(401, SNMP.Query.Type.GET, 500, "1.3.6.1.2.1.1.2.0"));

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

    private static Agent.CommandResponse reply(long id, Duration max) throws InterruptedException {
        long deadline = System.nanoTime() + max.toNanos();
        while (true) {
            Agent.CommandResponse r = replies.poll(Math.max(0, deadline - System.nanoTime()), TimeUnit.NANOSECONDS);
            assertNotNull(r, "no reply to " + id + " within " + max);
            if (r.getID() == id) {
                return r;
            }
        }
    }
}
