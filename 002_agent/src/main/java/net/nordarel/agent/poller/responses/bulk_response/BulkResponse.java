/*
 * Holds one address and its values keyed by string. Jackson skips unknown properties, and
 * BulkResponseSerializer and BulkResponseDeserializer convert it to and from bytes through Utils
 * helpers.
 */
package net.nordarel.agent.poller.responses.bulk_response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.Variable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkResponse implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized bytes readable as long as field changes
     * stay compatible.
     */
    private static final long serialVersionUID = 42L;
    private String address;
    /**
     * TreeMap sorts keys as strings, so "1.10" comes before "1.2".
     */
    private Map<String, Variable> values = new TreeMap<String, Variable>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Map<String, Variable> getValues() {
        return values;
    }

    /**
     * The given map replaces the TreeMap outright, so key order then depends on the caller's map.
     */
    public void setValues(Map<String, Variable> values) {
        this.values = values;
    }
}
