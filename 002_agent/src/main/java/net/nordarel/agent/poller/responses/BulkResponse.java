/*
 * Pairs a device address with string-keyed SNMP4J Variable values from one bulk request.
 */
package net.nordarel.agent.poller.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import org.snmp4j.smi.Variable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkResponse implements Serializable {
    private static final long serialVersionUID = 42L;
    private String address;
    /**
     * Callers mutate this live TreeMap, which sorts keys as plain strings: "1.10" precedes "1.2".
     * Calling setValues replaces its ordering.
     */
    private Map<String, Variable> values = new TreeMap<>();

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public Map<String, Variable> getValues() {
        return values;
    }

    public void setValues(Map<String, Variable> values) {
        this.values = values;
    }
}
