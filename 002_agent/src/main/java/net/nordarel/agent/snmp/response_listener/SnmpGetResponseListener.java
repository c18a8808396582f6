package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * Converts each reply into an OID-sorted map and hands the same map to every interceptor.
 */
public class SnmpGetResponseListener extends SnmpResponseListener {
	final Logger log;

	SnmpGetResponseListener(PollingConfiguration pc) {
		super(pc);
		// Logs go to a separate "snmp.log" logger.
		log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
	}

	/**
	 * This method is called from SNMP library when response arrives on a different thread.
	 */
	@Override
	public void onResponse(ResponseEvent event) {
		try {
			responseReceived(event);
			PDU request = event.getRequest();
			PDU response = event.getResponse();
			SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
			String address = stub.getTarget().getAddress().toString();

			log.info(Utils.logPrefix(address, "response=" + response));
			// Treat as a timeout if there is no response or every binding is an exception
			boolean timeout = response == null || response.getVariableBindings().stream()
					.allMatch(vb -> vb.getVariable() == null || vb.getVariable().isException());

			// A TreeMap keeps OIDs in order; a duplicate OID in one reply keeps the last value.
			Map<OID, Variable> results = Maps.newTreeMap();
			if (timeout) {
				log.warn(Utils.logPrefix(address, "SNMP GET timeout. Request " + request));
				request.getVariableBindings().stream().map(VariableBinding::getOid).forEach(oid -> {
					results.put(oid, SnmpQueryManager.timeout);
				});
			}
			else {
				response.getVariableBindings().forEach(vb -> {
					results.put(vb.getOid(), vb.getVariable());
				});
			}
			// Add "end of results" marker to the results map, even in case of timeout
			results.put(new OID(".9999"), Null.endOfMibView);

			// Propagate response to the listening method
			interceptors.forEach(interceptor -> {
				interceptor.apply(results);
			});

		} catch (Exception ex) {
			log.error("Unknown exception: ", ex);
		} finally {
			// Release one pending request
			notifyCompletion();
		}
	}
}
