/*
 * Holds the OIDs of one SNMP GET request. Setting the type to PDU.GET makes the query manager's
 * run build one GET PDU with a binding for each listed OID, in list order.
 */
package net.nordarel.agent.snmp.query;

import com.google.common.collect.Lists;

import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;

public class GetQuery extends Query {
	/**
	 * Duplicates are kept. getOids and getRequestOids both return this same list, so a caller's
	 * edits show up in the next PDU built from it.
	 */
	private List<OID> requestOids;

	public GetQuery() {
		// run() picks submitGetQuery for this type.
		type = PDU.GET;
		requestOids = Lists.newArrayList();
	}

	public GetQuery(OID requestOid) {
		this();
		requestOids.add(requestOid);
	}

	@Override
	public void addOid(OID requestOid) {
		requestOids.add(requestOid);
	}

	@Override public List<OID> getOids() { return requestOids; }

	public boolean isEmpty() { return requestOids.isEmpty(); }

	public List<OID> getRequestOids() {
		return requestOids;
	}

	public void setRequestOids(List<OID> requestOids) {
		this.requestOids = requestOids;
	}

	@Override public String toString() {
		return "GetQuery{" +
				"requestOids=" + requestOids +
				'}';
	}
}
