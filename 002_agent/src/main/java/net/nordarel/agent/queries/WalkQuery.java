/*
 * Describes an SNMP walk rooted at one OID and typed SnmpQueryManager.WALK. Its bulk repetition
 * count defaults to WALK_MAX_REPETITIONS, and a lastOid cursor starts equal to the root.
 */
package net.nordarel.agent.queries;

import java.util.Collections;
import java.util.List;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.smi.OID;

public class WalkQuery extends Query {
    public static final int WALK_MAX_REPETITIONS = 10;

    public OID requestOid;
    public OID lastOid;
    public int maxRepetitions;

    public WalkQuery() {
        type = SnmpQueryManager.WALK;
        requestOid = null;
        lastOid = requestOid;
        maxRepetitions = WALK_MAX_REPETITIONS;
    }

    @Override
    public void addOid(OID oid) {
        // Replaces rather than appends: a second call moves both the root and lastOid, so the walk
        // restarts at the new OID.
        requestOid = oid;
        lastOid = oid;
    }

    @Override
    public List<OID> getOids() {
        // Before any addOid call this yields a one-element list holding null.
        return Collections.singletonList(requestOid);
    }

    public OID getRequestOid() {
        return requestOid;
    }

    public void setRequestOid(OID requestOid) {
        this.requestOid = requestOid;
    }

    public OID getLastOid() {
        return lastOid;
    }

    public void setLastOid(OID lastOid) {
        this.lastOid = lastOid;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }
}
