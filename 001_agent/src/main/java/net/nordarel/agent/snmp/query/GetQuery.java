/*
 * Holds the OIDs for one SNMP GET and turns them into the protobuf query that the query manager
 * sends. The type is fixed to PDU.GET at construction. OIDs keep their insertion order, and each
 * one becomes one string entry in the protobuf query.
 */
package net.nordarel.agent.snmp.query;

import com.google.common.collect.Lists;

import java.util.List;

import net.nordarel.proto.SNMP;

import org.snmp4j.PDU;
import org.snmp4j.smi.OID;

public class GetQuery extends Query {
	private List<OID> requestOids;

	public GetQuery() {
		super();
		this.type = PDU.GET;
		this.requestOids = Lists.newArrayList();
	}

	public GetQuery(OID oid) {
		this();
        this.requestOids.add(oid);
	}

	@Override
	public SNMP.Query toPB() {
		SNMP.Query.Builder b = SNMP.Query.newBuilder().setType(SNMP.Query.Type.GET);
		// setRequestOids can replace the list with null, and in that case this builds a GET query
		// with no OIDs.
		if (this.requestOids != null)
			this.requestOids.forEach(oid -> b.addOID(oid.toString()));
		return b.build();
	}

	@Override
	public void addOid(OID oid) {
		this.requestOids.add(oid);
	}

	@Override
	public List<OID> getOids() {
		// Returns the field itself, so a caller that changes this list changes the query.
		return this.requestOids;
	}

	public boolean isEmpty() {
		return this.requestOids.isEmpty();
	}

	public List<OID> getRequestOids() {
		return this.requestOids;
	}

	public void setRequestOids(List<OID> requestOids) {
		this.requestOids = requestOids;
	}

	@Override
	public String toString() {
		return "GetQuery{" +
				"requestOids=" + requestOids +
				'}';
	}
}
