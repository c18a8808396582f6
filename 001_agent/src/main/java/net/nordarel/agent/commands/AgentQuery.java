/*
 * Holds the parameters of one SNMP query for an agent and converts them to the Agent.Query
 * protobuf message through toPB. The id, address, polling config name, context and nested query
 * are fixed when the object is built. The target region and the retry, timeout and max-repetition
 * settings are set afterwards through setters, and they start as null and zero. toPB always copies
 * the three numeric settings but copies each reference field only when it is non-null, so a null
 * field keeps the builder's default.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;

import net.nordarel.agent.snmp.query.Query;
import net.nordarel.proto.Agent;

public class AgentQuery implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long id;
    private final String address;
    private String executeOnRegion;
    private final String pollingConfigName;
    private final String context;

    private int retries;
    private int timeoutMs;
    private int maxRepetitions;

    private final Query query;

    /**
     * Builds an empty query: empty strings, a null nested query, and zero for all numeric
     * settings; executeOnRegion stays null.
     */
    public AgentQuery() {
        id = 0;
        address = "";
        pollingConfigName = "";
        context = "";
        query = null;
    }

    public AgentQuery(final long id, String address, String pollingConfigName, String context, Query query) {
        this.id = id;
        this.address = address;
        this.pollingConfigName = pollingConfigName;
        this.context = context;
        this.query = query;
    }

    /**
     * Same as the five-argument constructor, except that the context is always the empty string.
     */
    public AgentQuery(final long id, String address, String pollingConfigName, Query query) {
        this.id = id;
        this.address = address;
        this.pollingConfigName = pollingConfigName;
        this.context = "";
        this.query = query;
    }

    /**
     * Numeric settings are copied even when they were never set, so an unset timeout goes out as
     * 0.
     */
    public Agent.Query toPB() {
        Agent.Query.Builder b = Agent.Query.newBuilder()
            .setID(id)
            .setRetries(retries)
            .setTimeoutMs(timeoutMs)
            .setMaxRepetitions(maxRepetitions);

        if (address != null) b.setAddress(address);
        if (pollingConfigName != null) b.setPollingConfigName(pollingConfigName);
        if (context != null) b.setContext(context);
        if (executeOnRegion != null) b.setExecuteOnRegion(executeOnRegion);
        // The nested query is converted with its own toPB and stored in the SNMP field, which is
        // the case RemoteCommandExecutor checks before running a query.
        if (query != null) b.setSNMP(query.toPB());

        return b.build();
    }

    public long getId() {
        return id;
    }

    public String getAddress() {
        return address;
    }

    public String getExecuteOnRegion() {
        return executeOnRegion;
    }

    public void setExecuteOnRegion(String executeOnRegion) {
        this.executeOnRegion = executeOnRegion;
    }

    public String getPollingConfigName() {
        return pollingConfigName;
    }

    public String getContext() {
        return context;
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
        return "AgentQuery{" +
            "id=" + id +
            ", address='" + address + '\'' +
            ", executeOnRegion=" + executeOnRegion +
            ", pollingConfigName='" + pollingConfigName + '\'' +
            ", context='" + context + '\'' +
            ", query=" + query +
            '}';
    }
}
