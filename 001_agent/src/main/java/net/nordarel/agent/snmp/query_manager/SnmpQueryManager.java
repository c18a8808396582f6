package net.nordarel.agent.snmp.query_manager;

import java.io.IOException;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.proto.SNMP;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

public interface SnmpQueryManager
{
    /**
     * For cases where a full walk is needed. Must not clash with any V2_SYMBOLIC_TYPES PDUs from org.snmp4j.PDU or net
     * .nordarel.proto.SNMP.Query
     */
    public final static int WALK = 1000;

    public final static Variable timeout = new Null();

    public Snmp getSnmp();

    public void start() throws IOException;

    public void shutdown();

    /**
     * Dispatches one query. maxRepetitions applies only to walks, and results arrive through the
     * callback rather than as a return value.
     */
    public void run(PollingConfiguration pc, Target target, SNMP.Query q, int maxRepetitions, SnmpResponseListener
        callback);
}
