/*
 * An immutable record of one query aimed at an address under a named polling configuration,
 * identified by a numeric id. All fields are final, have no setters, and are set once in a
 * constructor.
 */
package net.nordarel.agent.queries.remote;

import java.io.Serializable;

import net.nordarel.agent.queries.Query;

public class RemoteQuery implements Serializable {
    final private long id;
    final private String address;
    final private String pollingConfigName;
    final private Query query;

    /**
     * The no-arg form gives id 0, empty strings and a null query, so getQuery must be null-checked
     * on an instance built this way.
     */
    public RemoteQuery() {
        id = 0;
        address = "";
        pollingConfigName = "";
        query = null;
    }

    /**
     * References are stored as passed, with no null checks.
     */
    public RemoteQuery(long id, String address, String pollingConfigName, Query query) {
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

    public Query getQuery() {
        return query;
    }

    @Override
    public String toString() {
        // String concatenation prints a null query as "null" rather than throwing, and the strings
        // are wrapped in single quotes.
        return "RemoteQuery{" +
                "id=" + id +
                ", address='" + address + '\'' +
                ", pollingConfigName='" + pollingConfigName + '\'' +
                ", query=" + query +
                '}';
    }
}
