package net.nordarel.agent.snmp.collector;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.proto.SNMP;

import org.junit.jupiter.api.Test;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnmpCollectorTest {
    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");
    private static final OID NET_SNMP_LINUX = new OID("1.3.6.1.4.1.8072.3.2.10");

    /** A device that answers every query after the given delay, with sysObjectID. */
    private static SnmpQueryManager answeringAfter(long delayMs) {
        // Built with a dispatcher but no transport; it only serves as the source of the events.
        Snmp snmp = new Snmp(new MessageDispatcherImpl());
        return new SnmpQueryManager() {
            public Snmp getSnmp() { return snmp; }
            public void start() { }
            public void shutdown() { }
            public void run(PollingConfiguration pc, Target target, SNMP.Query q, int maxRepetitions, SnmpResponseListener callback) {
                // The request PDU is rebuilt rather than taken from q, so the answer never depends
                // on the query's contents.
                PDU request = new PDU();
                request.add(new VariableBinding(SYS_OBJECT_ID));
                PDU response = new PDU();
                response.add(new VariableBinding(SYS_OBJECT_ID, NET_SNMP_LINUX));
                // delayedExecutor runs the callback on another thread after delayMs, so run has
                // returned long before the answer comes and execute has to wait for it itself.
                CompletableFuture.delayedExecutor(delayMs, TimeUnit.MILLISECONDS).execute(() ->
                        callback.onResponse(new ResponseEvent(snmp, target.getAddress(), request, response, null)));
            }
        };
    }

    @Test
    void executeWaitsForTheFirstAttemptToo() {
        PollingConfiguration pc = new PollingConfiguration();
        pc.setProtocol("snmp");
        pc.setPassword("public");
        SnmpCollector collector = new SnmpCollector(answeringAfter(2000), "198.51.100.10", pc);
        // no retries: snmp4j waits one timeout, 4 s, for the answer
        collector.setRetries(0);
        collector.setTimeout(Duration.ofSeconds(4));

        // The answer comes after 2000 ms and the timeout is 4000 ms, so it lands inside the single
        // attempt.
        Map<OID, SNMP.Variable> res = collector.execute(SNMP.Query.newBuilder().addOID(SYS_OBJECT_ID.toString()).build());

        // The OID value is compared as its dotted string inside a SNMP.Variable.
        assertEquals(SNMP.Variable.newBuilder().setOIDValue(NET_SNMP_LINUX.toString()).build(), res.get(SYS_OBJECT_ID));
    }
}
