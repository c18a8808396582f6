/*
 * Carries the target, query and owning manager of one sent request as the SNMP4J user object, so a
 * response listener can recover them from the ResponseEvent. The send time is stamped just before
 * sending and is used to compute round-trip time.
 */
package net.nordarel.agent.snmp.query;

import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.Target;

public class SnmpQueryStub {
	private final Target target;
	private final Query query;
	private final SnmpQueryManager queryManager;
	private long querySentTimeNs = 0;

	public SnmpQueryStub(Target target, Query query, SnmpQueryManager queryManager) {
		this.target = target;
		this.query = query;
		this.queryManager = queryManager;
	}

	public Target getTarget() {
		return target;
	}

	public Query getQuery() {
		return query;
	}

	public SnmpQueryManager getQueryManager() {
		return queryManager;
	}

	public long getQuerySentTimeNs() {
		return querySentTimeNs;
	}

	public void setQuerySentTimeNs(long querySentTimeNs) {
		this.querySentTimeNs = querySentTimeNs;
	}
}
