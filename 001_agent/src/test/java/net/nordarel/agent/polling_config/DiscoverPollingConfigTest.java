package net.nordarel.agent.polling_config;

import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.util.List;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.proto.SNMP;

import org.junit.jupiter.api.Test;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.VariableBinding;

import static org.junit.jupiter.api.Assertions.assertEquals;

class DiscoverPollingConfigTest {

    /** A device that answers every GET, whatever the configuration. */
    private static final SnmpQueryManager answersAll = new SnmpQueryManager() {
        // This Snmp is only named as the source of the fabricated events, and nothing is sent
        // through it.
        private final Snmp snmp = new Snmp();

        @Override public Snmp getSnmp() { return snmp; }
        @Override public void start() { }
        @Override public void shutdown() { }

        @Override
        public void run(PollingConfiguration pc, Target target, SNMP.Query q, int maxRepetitions,
                        SnmpResponseListener callback) {
            // Only the query's first OID is echoed back with the string "device", and the callback
            // runs on the calling thread before run returns.
            OID oid = new OID(q.getOID(0));
            PDU request = new PDU();
            request.add(new VariableBinding(oid));
            PDU response = new PDU();
            response.add(new VariableBinding(oid, new OctetString("device")));
            callback.onResponse(new ResponseEvent(snmp, null, request, response, null));
        }
    };

    @Test
    void onlyTheListedNamesAreTriedEvenAfterAnotherOneWorked() {
        // The two snmp v2 configurations differ only in their community, so the returned name is
        // the one thing that tells which one answered.
        PollingConfigurationManager manager = new PollingConfigurationManager(ConfigFactory.parseString(
                "network.polling { a { protocol = snmp, version = 2, community = public }\n"
                + "b { protocol = snmp, version = 2, community = private } }"));
        DiscoverPollingConfig dpc = new DiscoverPollingConfig(answersAll, manager, Duration.ofSeconds(2), 2);

        assertEquals("a", dpc.discoverPollingConfig("127.0.0.1", List.of("a")).getName());
        // This call comes after "a" has already succeeded for the same address, yet it must return
        // "b".
        assertEquals("b", dpc.discoverPollingConfig("127.0.0.1", List.of("b")).getName());
    }
}
