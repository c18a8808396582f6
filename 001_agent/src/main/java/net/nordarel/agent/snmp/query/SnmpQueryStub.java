/*
 * Carries the state for one SNMP send: the target, the protobuf query, the polling configuration,
 * the max-repetitions count and the manager that sent it. RealSnmpQueryManager passes it as the
 * user handle of Snmp.send, so the response listener gets the same object back from the
 * ResponseEvent. The send time is stamped just before sending.
 */
package net.nordarel.agent.snmp.query;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.SNMP;

import org.snmp4j.Target;
import org.snmp4j.smi.OID;

public class SnmpQueryStub
{

    private final Target target;
    private final SNMP.Query query;
    private final SnmpQueryManager queryManager;
    private final PollingConfiguration pollingConfiguration;
    /**
     * Stays zero until setQuerySentTimeNs is called. It holds a System.nanoTime reading, so it
     * only means something as a difference from another nanoTime value.
     */
    private long querySentTimeNs = 0L;
    private final int maxRepetitions;

    private OID requestOid;
    private OID lastOid;

    public SnmpQueryStub(Target target, SNMP.Query query, PollingConfiguration pollingConfiguration, int maxRepetitions,
        SnmpQueryManager queryManager)
    {
        this.target = target;
        this.query = query;
        this.queryManager = queryManager;
        this.pollingConfiguration = pollingConfiguration;
        this.maxRepetitions = maxRepetitions;
        // Both start at the query's first OID. lastOid can then be moved with setLastOid, while
        // requestOid has no setter and stays the root. A query with no OIDs makes getOID(0) throw
        // here.
        this.requestOid = this.lastOid = new OID(query.getOID(0));        // for WALKs
    }

    public Target getTarget()
    {
        return target;
    }

    public SNMP.Query getQuery()
    {
        return query;
    }

    public SnmpQueryManager getQueryManager()
    {
        return queryManager;
    }

    public long getQuerySentTimeNs()
    {
        return querySentTimeNs;
    }

    public void setQuerySentTimeNs(long querySentTimeNs)
    {
        this.querySentTimeNs = querySentTimeNs;
    }

    public OID getLastOid()
    {
        return lastOid;
    }

    public void setLastOid(OID lastOid)
    {
        this.lastOid = lastOid;
    }

    public OID getRequestOid()
    {
        return requestOid;
    }

    public PollingConfiguration getPollingConfiguration()
    {
        return pollingConfiguration;
    }

    public int getMaxRepetitions()
    {
        return maxRepetitions;
    }
}
