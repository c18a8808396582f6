/*
 * Collects the variables returned for one query, keyed by OID and tagged with the query's id.
 */
package net.nordarel.agent.queries;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class AgentQueryResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private long id = 0;
    /**
     * A TreeMap keeps entries in OID order.
     */
    private Map<OID, Variable> response = new TreeMap<>();

    public void add(VariableBinding binding) {
        // A repeated OID overwrites the earlier variable.
        this.response.put(binding.getOid(), binding.getVariable());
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
        // Later add calls write into the map passed in here.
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
