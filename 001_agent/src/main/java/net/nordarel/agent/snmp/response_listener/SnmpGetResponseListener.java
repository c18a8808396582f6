/*
 * Turns the reply to an SNMP GET into a map from OID to protobuf variable and hands it to every
 * registered interceptor. A missing reply, or one whose bindings all hold a null or exception
 * value, counts as a timeout, so each OID of the request gets a timeout entry instead. The
 * round-trip time is measured from the send time kept on the query stub.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.util.Map;

import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.proto.SNMP;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class SnmpGetResponseListener extends SnmpResponseListener {
    public SnmpGetResponseListener(PollingConfiguration pc) {
        super(pc);
    }

    /**
     * Milliseconds between the send time recorded on the stub and this reply; stays NaN if the
     * event carries no stub.
     */
    public double snmpRtt = Double.NaN;

    @Override
    public void onResponse(ResponseEvent event) {
        // Built before the try so the finally block can still deliver whatever was collected when
        // an exception cuts processing short.
        Map<OID, SNMP.Variable> results = Maps.newTreeMap();
        try {
            responseReceived(event);
            PDU response = event.getResponse();
            boolean timeout = response == null || response.getVariableBindings().stream()
                    .allMatch(vb -> vb.getVariable() == null || vb.getVariable().isException());
            if (timeout)
                event.getRequest().getVariableBindings().stream()
                        .map(VariableBinding::getOid)
                        .forEach(oid -> results.put(oid, SNMP.Variable.newBuilder()
                                .setTimeout(SNMP.Variable.Timeout.getDefaultInstance())
                                .build()));
            else
                response.getVariableBindings().forEach(vb -> results.put(vb.getOid(), AgentResponse.variableToPB(vb.getVariable())));
            // An end-of-MIB-view entry is added under a fixed OID after the reply's bindings,
            // whether or not the reply timed out.
            results.put(new OID(".9999"), SNMP.Variable.newBuilder()
                    .setEndOfMIBView(SNMP.Variable.EndOfMIBView.getDefaultInstance())
                    .build());

            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            if (stub != null)
            snmpRtt = (System.nanoTime() - stub.getQuerySentTimeNs()) / 1e6;
        } catch (Exception ex) {
            log.error("Unknown exception: ", ex);
        } finally {
            interceptors.forEach(interceptor -> interceptor.accept(results));
        }
    }
}
