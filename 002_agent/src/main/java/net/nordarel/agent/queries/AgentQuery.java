/*
 * Holds one serializable query request for a target address. The id, address, polling config name
 * and query are fixed when the object is built. Retries, timeout and max-repetitions are set
 * afterwards and stay 0 until then.
 */
package net.nordarel.agent.queries;

import java.io.Serializable;

import net.nordarel.agent.snmp.query.Query;

public class AgentQuery implements Serializable {
    private static final long serialVersionUID = 1L;

    private final long id;
    private final String address;
    private final String pollingConfigName;
    /**
     * Not final, so unlike the fields above it can change after construction.
     */
    private int retries;
    private int timeoutMs;
    private int maxRepetitions;
    private final Query query;

    /**
     * The no-arg form gives id 0, empty strings and a null query.
     */
    public AgentQuery() {
        this.id = 0;
        this.address = "";
        this.pollingConfigName = "";
        this.query = null;
    }

    public AgentQuery(long id, String address, String pollingConfigName, Query query) {
        this.id = id;
        this.address = address;
        this.pollingConfigName = pollingConfigName;
        this.query = query;
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getPollingConfigName() {
        return pollingConfigName;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public Query getQuery() {
        return query;
    }

    @Override
    public String toString() {
        // Prints only the four fixed fields, not retries, timeout or max-repetitions.
        return "RemoteQuery{" +
            "id=" + id +
            ", address='" + address + '\'' +
            ", pollingConfigName='" + pollingConfigName + '\'' +
            ", query=" + query +
            '}';
    }
}
