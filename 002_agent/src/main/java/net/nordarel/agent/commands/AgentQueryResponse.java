/*
 * Collects the SNMP values returned for one query in a map keyed by OID, reported together with
 * the id, uuid and status that BaseAgentResponse supplies.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class AgentQueryResponse extends BaseAgentResponse implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<OID, Variable> response;

    public AgentQueryResponse() {
        // A TreeMap keeps the entries sorted by OID, so both iteration and toString list them in
        // OID order.
        response = new TreeMap<>();
    }

    public AgentQueryResponse(String uuid, long requestId) {
        super(uuid, requestId);
        this.response = new TreeMap<>();
    }

    public void add(VariableBinding vb) {
        // A binding whose OID is already present replaces the earlier value, so each OID holds at
        // most one variable.
        response.put(vb.getOid(), vb.getVariable());
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public String getUuid() {
        return uuid;
    }

    public Map<OID, Variable> getResponse() {
        return response;
    }

    public void setResponse(Map<OID, Variable> response) {
        // Replaces the map outright: entries added before are dropped, and later add calls write
        // into the supplied map.
        this.response = response;
    }

    @Override
    public String toString() {
        return "AgentQueryResponse{" +
            "id=" + id +
            ", status=" + status +
            ", exit=" + getExitStatus() +
            ", response=" + response +
            '}';
    }
}
