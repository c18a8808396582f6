/*
 * Handles each response of an SNMP walk that is sent as a chain of requests, each resuming from
 * where the previous batch ended. Each batch's bindings go into an OID-ordered map that is passed
 * to every interceptor. The walk ends when a binding leaves the requested subtree, is an exception
 * or null, or repeats the previous OID. Otherwise the last OID is stored on the query and the
 * query manager reissues it with this same listener. A timeout records a marker instead, and
 * notifyCompletion runs after every response.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpWalkResponseListener extends SnmpResponseListener {
   
   private final Logger log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
   
   SnmpWalkResponseListener(PollingConfiguration pc) {
      super(pc);
   }

   @Override
   public void onResponse(final ResponseEvent event) {
      
      boolean walkComplete = false;
      
      try {
         // This must run before anything below can throw, so the base class sees every response.
         responseReceived(event); // first thing, notify root class that we have received a response
         PDU request = event.getRequest();
         PDU response = event.getResponse();
         // The user object must be the stub that carries the target, the query and the manager; a
         // different type throws and ends in the catch below.
         SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
         String address = stub.getTarget().getAddress().toString();
         WalkQuery query = (WalkQuery) stub.getQuery();
         
         log.info(Utils.logPrefix(address, "response=" + response));
         
         // no response, or every binding is missing or an exception, counts as a timeout
         boolean timeout = response == null || response.getVariableBindings().stream()
            .allMatch(vb -> vb.getVariable() == null || vb.getVariable().isException());
                     
         // A tree map keeps the results in OID order for the interceptors.
         Map<OID, Variable> results = Maps.newTreeMap();
         
         // An empty binding list also takes the timeout branch, because allMatch is true on an
         // empty stream.
         if (!timeout) {
            walkComplete = response.getVariableBindings().isEmpty();
            // The first OID of a batch is checked against where the batch before ended.
            OID lastResponseOid = query.lastOid;
            for (VariableBinding vb : response.getVariableBindings()) {
               OID oid = vb.getOid();
               // An agent that returns the same OID again has not advanced, and resuming from it
               // would repeat the same request without end.
               if (oid.equals(lastResponseOid)) {
                  // break this snmpwalk-a-thon immediately
                  log.error(Utils.logPrefix(address, "Error: OID not increasing: " + oid));
                  results.put(oid, vb.getVariable());
                  results.put(oid, Null.endOfMibView);
                  walkComplete = true;
                  break;
               }
               // A copy of the OID is kept as the resume point for the next request.
               lastResponseOid = new OID(oid);
               Variable variable = vb.getVariable();
               if (Utils.getDebugLevel() > 2)
                  log.info(Utils.logPrefix(address, "OID=" + oid + " var=" + variable + " isException=" + variable.isException()));
               // The walk has left the subtree once the OID no longer starts with the request OID:
               // for request 1.3.6.1.2.1.2 (size 7), 1.3.6.1.2.1.3.1 compares unequal on its first
               // seven parts and ends the walk.
               if (
                  oid.leftMostCompare(query.requestOid.size(), query.requestOid) != 0 
                  || variable.isException() || Utils.isNull(variable)
               ) {
                  // The value past the end is not kept; endOfMibView under that OID tells
                  // interceptors the walk stopped there.
                  results.put(oid, Null.endOfMibView);
                  walkComplete = true;
                  break;
               }
               results.put(oid, variable);
            }
            // Interceptors receive each batch on its own, so one walk delivers several partial
            // maps.
            interceptors.forEach(ic -> ic.apply(results));
            // lastResponseOid is null only when there is no OID to resume from.
            if (!walkComplete && lastResponseOid != null) {
               // lastOid must be set before run so the next request starts after this batch.
               query.lastOid = lastResponseOid;
               if (Utils.getDebugLevel() > 2)
                  log.info(Utils.logPrefix(address, "continue snmp walk from " + lastResponseOid));
               stub.getQueryManager().run(pc, stub.getTarget(), query, this);
            }
            
         } else {
            // The timeout marker is keyed by the last OID reached, so interceptors see where the
            // walk stopped.
            results.put(query.lastOid, SnmpQueryManager.timeout);
            String oidstr = query.requestOid.toString();
            log.warn(Utils.logPrefix(address, "SNMP WALK timeout. Request OID: " + oidstr + " last response: " + query.lastOid));
            interceptors.forEach(ic -> ic.apply(results));
         }      
      } catch (Exception ex) {
         log.error("Unknown exception: ", ex);
      } finally {
         // This runs for every response, including failed ones and ones that started a follow-up
         // request.
         notifyCompletion();
      }
   }   
}
