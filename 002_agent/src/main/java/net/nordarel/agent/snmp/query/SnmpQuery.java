/*
 * Abstract query base whose subclasses collect OIDs and report them as text.
 */
package net.nordarel.agent.snmp.query;

import org.snmp4j.smi.OID;

public abstract class SnmpQuery {
    public int type;
    SnmpQuery(){}
    public abstract void addOid(OID oid);
    public abstract String getOids();

}
