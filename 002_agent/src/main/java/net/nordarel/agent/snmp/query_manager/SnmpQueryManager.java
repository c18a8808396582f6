/*
 * Defines the query-manager contract: call start before run, and shutdown to release the session.
 * WALK is a query-type code, separate from PDU.GET, that run sends through GETBULK paging. timeout
 * is the Null value stored for requested OIDs that got no usable reply.
 */
package net.nordarel.agent.snmp.query_manager;

import java.io.IOException;

import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;

import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.Variable;

/**
 * Simple wrapper for SNMP class to offer multiple OID lookup
 */
public interface SnmpQueryManager {
	Variable timeout = new Null();
	public final static int WALK = 1_000;

	Snmp getSnmp();

	void start() throws IOException;

	int getMaxRepetitions();
	void setMaxRepetitions(int maxRepetitions);

	void shutdown();

	void run(PollingConfiguration pc, Target target, Query query, SnmpResponseListener callback);
}
