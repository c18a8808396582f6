/*
 * Serializable request carrying one Query for a device address, tagged with an id and the name of
 * the polling configuration to use. It also holds settable retries, a timeout in milliseconds and
 * a max repetitions count.
 */
package net.nordarel.agent.queries.remote;

import java.io.Serializable;

import net.nordarel.agent.queries.Query;

public class AgentQuery implements Serializable {
    private final long id;
    private final String address;
    private final String pollingConfigName;
    private int retries;
    private int timeoutMs;
    private int maxRepetitions;
    private final Query query;

    public AgentQuery() { // for serialization only
        // Sets id 0, an empty address and configuration name, and a null query; in both
        // constructors retries, timeoutMs and maxRepetitions stay 0 until their setters run.
        id = 0L;
        address = "";
        pollingConfigName = "";
        query = null;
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
        // Reports itself as RemoteQuery and leaves out retries, timeoutMs and maxRepetitions.
        return "RemoteQuery{" +
                "id=" + id +
                ", address='" + address + '\'' +
                ", pollingConfigName='" + pollingConfigName + '\'' +
                ", query=" + query +
                '}';
    }
}
