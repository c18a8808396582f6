/*
 * Builds an SNMP GET request as a growing list of OIDs, with its type fixed to PDU.GET by the
 * no-arg constructor.
 */
package net.nordarel.agent.queries;

import com.google.common.collect.Lists;

import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;

public class GetQuery extends Query {
    private List<OID> requestOids;

    public GetQuery() {
        type = PDU.GET;
        requestOids = Lists.newArrayList();
    }

    public GetQuery(OID oid) {
        this();
        requestOids.add(oid);
    }

    public void addOid(OID oid) {
        requestOids.add(oid);
    }

    /**
     * getOids and getRequestOids return the same live list, so adding to the returned list changes
     * the query; setRequestOids replaces it outright.
     */
    public List<OID> getOids() {
        return requestOids;
    }

    public boolean isEmpty() {
        return requestOids.isEmpty();
    }

    public List<OID> getRequestOids() {
        return requestOids;
    }

    public void setRequestOids(List<OID> requestOids) {
        this.requestOids = requestOids;
    }
}
