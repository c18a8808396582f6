package net.nordarel.agent.snmp.query;

import java.io.Serializable;
import java.util.List;

import net.nordarel.proto.SNMP;

import org.snmp4j.smi.OID;

/**
 * type holds either a PDU type code, such as PDU.GET, or SnmpQueryManager.WALK.
 */
public abstract class Query implements Serializable {
	public int type;

	Query() {}

	public abstract void addOid(OID oid);
	public abstract List<OID> getOids();
	public abstract SNMP.Query toPB();

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
