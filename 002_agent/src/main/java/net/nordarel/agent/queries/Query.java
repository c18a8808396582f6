/*
 * Abstract serializable query holding an int type that subclasses set, either a PDU type or
 * SnmpQueryManager.WALK, plus abstract OID accessors.
 */
package net.nordarel.agent.queries;

import java.io.Serializable;
import java.util.List;

import org.snmp4j.smi.OID;

public abstract class Query implements Serializable {
    public int type;

    Query() {
    }

    public abstract void addOid(OID oid);

    public abstract List<OID> getOids();

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
