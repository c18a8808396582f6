/*
 * Serializable reply to an AgentQuery, matched by id (0 until set), that holds OID-to-value
 * results.
 */
package net.nordarel.agent.queries.remote;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class AgentQueryResponse implements Serializable {
    private long id = 0L;
    /**
     * A TreeMap keeps the results sorted by OID, so iterating or printing lists them in OID order;
     * add overwrites any existing entry for the same OID.
     */
    private Map<OID, Variable> response = new TreeMap<>();

    public AgentQueryResponse() {
    }

    public void add(VariableBinding binding) {
        response.put(binding.getOid(), binding.getVariable());
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public Map<OID, Variable> getResponse() {
        return response;
    }

    public void setResponse(Map<OID, Variable> response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "QueryResponse{" +
                "id=" + id +
                ", response=" + response +
                '}';
    }
}
