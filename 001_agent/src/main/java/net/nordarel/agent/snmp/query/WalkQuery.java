/*
 * Describes an SNMP walk rooted at one OID, with the type set to SnmpQueryManager.WALK and max
 * repetitions defaulting to WALK_MAX_REPETITIONS. addOid replaces the root instead of appending,
 * and it also resets lastOid to that root, so a walk holds at most one OID. toPB emits a protobuf
 * WALK query that carries only the root, and lastOid and maxRepetitions are left out of it.
 */
package net.nordarel.agent.snmp.query;

import java.util.Collections;
import java.util.List;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.SNMP;

import org.snmp4j.smi.OID;

public class WalkQuery extends Query {
    /**
     * RealSnmpQueryManager also uses this as the GETBULK max-repetitions whenever it is passed a
     * count of zero or less.
     */
    public static final int WALK_MAX_REPETITIONS = 10;

    public OID requestOid;
    public OID lastOid;
    public int maxRepetitions;

    public WalkQuery() {
        super();
        this.maxRepetitions = WALK_MAX_REPETITIONS;
        this.type = SnmpQueryManager.WALK;
    }

    @Override
    public SNMP.Query toPB() {
        SNMP.Query.Builder b = SNMP.Query.newBuilder().setType(SNMP.Query.Type.WALK);

        if (this.requestOid != null)
            b.addOID(this.requestOid.toString());

        return b.build();
    }

    @Override
    public void addOid(OID oid) {
        this.requestOid = oid;
        this.lastOid = oid;
    }

    @Override
    public List<OID> getOids() {
        // Before any addOid call, this is a one-element list holding null, not an empty list.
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

    @Override
    public String toString() {
        return "WalkQuery{" +
                "requestOid=" + requestOid +
                ", lastOid=" + lastOid +
                ", maxRepetitions=" + maxRepetitions +
                '}';
    }
}
