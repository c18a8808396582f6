/*
 * Tracks one SNMP walk as a chain of GETBULK requests. requestOid is the subtree root and lastOid
 * is the point to resume from. The manager sends lastOid only when it is a different reference
 * from requestOid, and it overwrites maxRepetitions with its own setting before each send.
 */
package net.nordarel.agent.snmp.query;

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
		// run() sends this type through submitWalkQuery.
		type = SnmpQueryManager.WALK;
		requestOid = null;
		lastOid = requestOid;
		maxRepetitions = WALK_MAX_REPETITIONS;
	}

	@Override
	public void addOid(OID requestOid) {
		// Also resets the resume point, so a second addOid restarts the walk instead of adding a
		// second OID.
		this.requestOid = requestOid;
		lastOid = requestOid;
	}

	/**
	 * Holds only the root OID. If addOid was never called, this is a one-element list containing
	 * null.
	 */
	@Override public List<OID> getOids() { return Collections.singletonList(this.requestOid); }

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

	@Override public String toString() {
		return "WalkQuery{" +
				"requestOid=" + requestOid +
				", lastOid=" + lastOid +
				", maxRepetitions=" + maxRepetitions +
				'}';
	}
}
