/*
 * Checks that when Snmp.send throws an IOException inside RealSnmpQueryManager.run, the listener
 * still gets a result. Each queried OID in that result is marked TIMEOUT, so a failed send cannot
 * leave the caller waiting.
 */
package net.nordarel.agent.snmp.query_manager.impl;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.collector.SnmpTargetFactory;
import net.nordarel.agent.snmp.response_listener.SnmpGetResponseListener;
import net.nordarel.proto.SNMP;

import org.junit.jupiter.api.Test;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;

import static org.junit.jupiter.api.Assertions.assertEquals;

class RealSnmpQueryManagerTest {
    private static final OID SYS_OBJECT_ID = new OID("1.3.6.1.2.1.1.2.0");

    @Test
    void aSendThatFailsReachesTheListenerAsATimeout() throws Exception {
        // The snmp field is replaced directly, which works because the test shares the manager's
        // package.
        RealSnmpQueryManager manager = new RealSnmpQueryManager();
        // the socket answers as it does when no route leads to the device
        manager.snmp = new Snmp(new MessageDispatcherImpl()) {
            @Override
            public void send(PDU pdu, Target target, Object userHandle, ResponseListener listener) throws IOException {
                throw new NoRouteToHostException("No route to host");
            }
        };
        PollingConfiguration pc = new PollingConfiguration();
        pc.setProtocol("snmp");
        pc.setPassword("public");
        // The target comes from the manager's own Snmp; pc sets only protocol and password and
        // leaves the version at its default.
        Target target = SnmpTargetFactory.make(manager.getSnmp(), "198.51.100.10", pc);
        SnmpGetResponseListener listener = new SnmpGetResponseListener(pc);
        CompletableFuture<Map<OID, SNMP.Variable>> got = new CompletableFuture<>();
        // The interceptor completes the future with the map the listener produces.
        listener.addInterceptor(got::complete);

        // A single GET with maxRepetitions 0; the send fails inside this call.
        manager.run(pc, target, SNMP.Query.newBuilder().setType(SNMP.Query.Type.GET).addOID(SYS_OBJECT_ID.toString()).build(), 0, listener);

        // The 5 s bound makes a missing callback fail the test instead of hanging it.
        assertEquals(SNMP.Variable.ValueCase.TIMEOUT, got.get(5, TimeUnit.SECONDS).get(SYS_OBJECT_ID).getValueCase());
    }
}
