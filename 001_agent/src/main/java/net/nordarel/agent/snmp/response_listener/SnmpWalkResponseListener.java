/*
 * Drives an SNMP walk as a chain of GETBULK requests, so onResponse runs once per batch. Each
 * binding is checked, stored as a protobuf variable, and the batch goes to the interceptors; if
 * the subtree is not finished, the next request is sent from the last OID reached, with this
 * listener and the same stub. The stub carries the state across batches: target, root OID, last
 * OID seen, repetitions and send time.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.proto.SNMP;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpWalkResponseListener extends SnmpResponseListener {
    public SnmpWalkResponseListener(PollingConfiguration pc) {
        super(pc);
    }

    /**
     * Milliseconds from the stub's send time to this reply; NaN until the first reply that is not
     * a timeout.
     */
    double snmpRtt = Double.NaN;

    @Override
    public void onResponse(ResponseEvent event) {
        try {
            responseReceived(event);
            PDU response = event.getResponse();
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            String address = stub.getTarget().getAddress().toString();
            OID requestOid = stub.getRequestOid();
            // Same timeout rule as the GET listener: no reply, or every binding null or an
            // exception.
            boolean timeout = response == null || response.getVariableBindings().stream()
                    .allMatch(vb -> vb.getVariable() == null || vb.getVariable().isException());
            Map<OID, SNMP.Variable> results = Maps.newTreeMap();
            if (!timeout) {
                // An empty batch means the agent returned nothing more, so no further request is
                // sent.
                boolean walkComplete = response.getVariableBindings().isEmpty();
                OID lastResponseOid = stub.getLastOid();
                for (VariableBinding vb : response.getVariableBindings()) {
                    OID oid = vb.getOid();
                    // A repeated OID means the agent is not advancing. Stop here so the walk
                    // cannot loop forever. The value is stored, then replaced by the end marker.
                    // The first OID of a batch is checked against the last one of the batch before.
                    if (oid.equals(lastResponseOid)) {
                        log.error(Utils.logPrefix(address, "Error: OID not increasing: " + oid));
                        results.put(oid, AgentResponse.variableToPB(vb.getVariable()));
                        results.put(oid, SNMP.Variable.newBuilder().setEndOfMIBView(SNMP.Variable.EndOfMIBView.getDefaultInstance()).build());
                        walkComplete = true;
                        break;
                    }
                    lastResponseOid = new OID(oid);
                    Variable variable = vb.getVariable();
                    if (Utils.getDebugLevel() > 2) {
                        log.info(Utils.logPrefix(address, "OID=" + oid + " var=" + variable + " isException=" + variable.isException()));
                    }
                    // leftMostCompare matches the first requestOid.size() components against the
                    // root. For example, root 1.3.6.1.2.1.2 and reply 1.3.6.1.2.1.3.1 differ at
                    // the seventh component, so the walk has left the subtree and gets the end
                    // marker instead of a value.
                    if (oid.leftMostCompare(requestOid.size(), requestOid) != 0 || variable.isException() || Utils.isNull(variable)) {
                        results.put(oid, SNMP.Variable.newBuilder()
                                .setEndOfMIBView(SNMP.Variable.EndOfMIBView.getDefaultInstance())
                                .build());
                        walkComplete = true;
                        break;
                    }
                    results.put(oid, AgentResponse.variableToPB(variable));
                }
                snmpRtt = (System.nanoTime() - stub.getQuerySentTimeNs()) / 1e6;
                // Each batch reaches the interceptors as its own map, so a walk spanning several
                // batches delivers several maps.
                interceptors.forEach(interceptor -> interceptor.accept(results));
                if (!walkComplete && lastResponseOid != null) {
                    PDU nextPDU = RealSnmpQueryManager.makePdu(stub.getPollingConfiguration(), stub.getTarget());
                    nextPDU.add(new VariableBinding(lastResponseOid));
                    nextPDU.setType(PDU.GETBULK);
                    // A non-positive repetition count on the stub falls back to
                    // WalkQuery.WALK_MAX_REPETITIONS.
                    nextPDU.setMaxRepetitions(stub.getMaxRepetitions() > 0 ? stub.getMaxRepetitions() : WalkQuery.WALK_MAX_REPETITIONS);
                    // Stored so the repeat check on the next batch and a later timeout entry both
                    // use this OID.
                    stub.setLastOid(lastResponseOid);
                    if (Utils.getDebugLevel() > 2) log.info(Utils.logPrefix(address, "continue snmp walk from " + lastResponseOid));
                    try {
                        stub.getQueryManager().getSnmp().send(nextPDU, stub.getTarget(), stub, this);
                    } catch (IOException e) {
                        // A failed send ends the walk as a timeout at the last OID reached.
                        onResponse(new ResponseEvent(event.getSource(), event.getPeerAddress(), nextPDU, null, stub, e));
                    }
                    // this will be followed by another response with next batch
                }
                if (walkComplete)
                    callComplete();
            } else {
                // The timeout is recorded under the last OID the walk reached, which shows how far
                // it got; no further request is sent.
                results.put(stub.getLastOid(), SNMP.Variable.newBuilder().setTimeout(SNMP.Variable.Timeout.getDefaultInstance()).build());
                log.warn(Utils.logPrefix(address, "SNMP WALK timeout. Request OID: " + requestOid + " last response: " + stub.getLastOid()));
                interceptors.forEach(interceptor -> interceptor.accept(results));
            }
        } catch (Exception ex) {
            // There is no finally block, so a batch that fails before reaching the interceptors is
            // never delivered.
            log.error("Unknown exception: ", ex);
        }
    }

    private void callComplete() {
    }
}
