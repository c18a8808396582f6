/*
 * Drives SnmpWalkResponseListener by hand. Responses are passed straight to onResponse, and any
 * follow-up request the listener sends is caught by an overridden Snmp.send. The stub links the
 * target, the walk query, pc and the manager so the listener can continue the walk. JUnit builds a
 * new instance for each test, so sent, batches and noRoute start out empty or false.
 */
package net.nordarel.agent.snmp.response_listener;

import java.io.IOException;
import java.net.NoRouteToHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.SNMP;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.snmp4j.CommunityTarget;
import org.snmp4j.MessageDispatcherImpl;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.VariableBinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SnmpWalkResponseListenerTest {
    /**
     * The ifDescr column; the walk starts here and the responses use its .1 and .2 rows.
     */
    private static final String IF_DESCR = "1.3.6.1.2.1.2.2.1.2";

    /** The requests the listener sends go to this list, not to the network; or fail as a socket does. */
    private final List<PDU> sent = new ArrayList<>();
    /**
     * When set, send throws as a socket does when no route leads to the device.
     */
    private boolean noRoute;
    /**
     * Follow-up requests are recorded in sent instead of reaching the network.
     */
    private final Snmp snmp = new Snmp(new MessageDispatcherImpl()) {
        @Override
        public void send(PDU pdu, Target target, Object userHandle, ResponseListener listener) throws IOException {
            if (noRoute) {
                throw new NoRouteToHostException("No route to host");
            }
            sent.add(pdu);
        }
    };
    /**
     * run does nothing, so the only requests the listener can send go through getSnmp's overridden
     * send.
     */
    private final SnmpQueryManager manager = new SnmpQueryManager() {
        public Snmp getSnmp() { return snmp; }
        public void start() { }
        public void shutdown() { }
        public void run(PollingConfiguration pc, Target target, SNMP.Query q, int maxRepetitions, SnmpResponseListener callback) { }
    };
    private final PollingConfiguration pc = new PollingConfiguration();
    private final CommunityTarget target = new CommunityTarget();
    /**
     * The listener holds the same pc object that walkIfDescr later changes, so it sees the
     * password set there.
     */
    private final SnmpWalkResponseListener listener = new SnmpWalkResponseListener(pc);
    /**
     * Each batch the listener delivers is appended in order; index 0 is the first response.
     */
    private final List<Map<OID, SNMP.Variable>> batches = new ArrayList<>();
    private SnmpQueryStub stub;

    /**
     * Each binding's value is "if" plus its OID, for example "if1.3.6.1.2.1.2.2.1.2.1".
     */
    private static PDU response(String... oids) {
        PDU pdu = new PDU();
        for (String oid : oids) {
            pdu.add(new VariableBinding(new OID(oid), new OctetString("if" + oid)));
        }
        return pdu;
    }

    @BeforeEach
    void walkIfDescr() {
        pc.setPassword("public");
        target.setAddress(new UdpAddress("198.51.100.10/161"));
        SNMP.Query walk = SNMP.Query.newBuilder().setType(SNMP.Query.Type.WALK).addOID(IF_DESCR).build();
        // The stub is the user handle in each ResponseEvent, which gives the listener what it
        // needs to send the next request.
        stub = new SnmpQueryStub(target, walk, pc, 2, manager);
        listener.addInterceptor(batches::add);
    }

    @Test
    void walkEndsWhenTheNextBatchRepeatsTheLastOid() {
        // This batch ends at row .2, so the walk must go on from .2.
        listener.onResponse(new ResponseEvent(snmp, target.getAddress(), new PDU(), response(IF_DESCR + ".1", IF_DESCR + ".2"), stub));
        assertEquals(1, sent.size());
        // The follow-up request starts from the last OID returned.
        assertEquals(new OID(IF_DESCR + ".2"), sent.get(0).get(0).getOid());
        // the agent answers the next request with the OID it returned last
        listener.onResponse(new ResponseEvent(snmp, target.getAddress(), sent.get(0), response(IF_DESCR + ".2"), stub));

        // After a repeated OID no second request may be sent, so sent stays at one.
        assertEquals(1, sent.size(), "the walk must not ask again from the same OID");
        // The second batch marks the repeated OID END_OF_MIB_VIEW, and that is what ends the walk.
        assertEquals(SNMP.Variable.ValueCase.END_OF_MIB_VIEW, batches.get(1).get(new OID(IF_DESCR + ".2")).getValueCase());
    }

    @Test
    void aNextRequestThatCannotBeSentEndsTheWalkAsATimeout() {
        noRoute = true;
        // The first batch arrives normally, but sending the follow-up request throws.
        listener.onResponse(new ResponseEvent(snmp, target.getAddress(), new PDU(), response(IF_DESCR + ".1", IF_DESCR + ".2"), stub));

        // Exactly two batches are expected: the one received and the one that reports the failed
        // send.
        assertEquals(2, batches.size(), batches.toString());
        assertEquals(SNMP.Variable.ValueCase.TIMEOUT, batches.get(1).get(new OID(IF_DESCR + ".2")).getValueCase());
    }
}
