/*
 * Gathers snmp4j variable bindings into an OID-to-Variable map under a numeric id. The object is
 * Serializable, and toString prints the whole map.
 */
package net.nordarel.agent.queries.remote;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class QueryResponse implements Serializable {

    private long id = 0;
    /**
     * Keys are kept in the order given by OID's compareTo, so iterating the map and printing it
     * through toString list them in that order.
     */
    private Map<OID, Variable> response = new TreeMap<OID, Variable>();

    public void add(VariableBinding binding) {
        // Adding a binding whose OID is already present replaces the earlier Variable, so the map
        // holds at most one value per OID.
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

    /**
     * The given map replaces the TreeMap, so later add calls write into the caller's map with its
     * own ordering.
     */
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
