/*
 * Runs one SNMP query against a host and converts each batch of results into a CmdResp for a
 * caller-supplied callback. executeSnmpQuery builds the target, logs the query, registers an
 * interceptor on a fresh response listener and starts the query through SnmpQueryManager. The
 * interceptor passes every result map through responseHandler, which orders the bindings and
 * decides completion and timeout status.
 */
package net.nordarel.agent.commands.impl.snmp;

import com.google.common.base.Stopwatch;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.collector.SnmpTargetFactory;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query.WildcardGetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListenerFactory;
import net.nordarel.agent.snmp.response_listener.SnmpStats;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.Target;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

public class SnmpCommand {
    /**
     * A plain Null value. responseHandler treats a binding equal to it as a timeout marker,
     * distinct from Null.endOfMibView.
     */
    private final static Null snmpTimeout = new Null();

    private final Logger log;
    protected final String uuid;

    private final SnmpQueryManager snmp;
    private final PollingConfiguration pollingConfiguration;


    SnmpCommand(String uuid, SnmpQueryManager snmp, PollingConfiguration pollingConfiguration) {
        this.uuid = uuid;
        this.snmp = snmp;
        this.pollingConfiguration = pollingConfiguration;
        log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    void executeSnmpQuery(long id, String address, Query query, long timeoutMs, Consumer<CmdResp> callback) {
        Stopwatch sw = Stopwatch.createStarted();
        @Nullable Target target = SnmpTargetFactory.make(snmp.getSnmp(), address, pollingConfiguration);
        if (target == null) {
            throw new IllegalStateException("Can not build Target object for '" + address + "'");
        }
        // snmp4j sends a request once plus two retries, so the default 2000 ms timeout allows
        // about 6 s per request before giving up.
        target.setTimeout(timeoutMs);
        target.setRetries(2);

        // These are separate ifs, so a query matching several types is logged once per match.
        if (query instanceof WalkQuery) {
            WalkQuery walk = (WalkQuery)query;
            log.info(Utils.logPrefix(address, "Execute snmp command id=" + id + ", pc=" + pollingConfiguration + ", " + query.getClass().getSimpleName() + "=" + query.getOids() + ", maxRepetitions=" + walk.getMaxRepetitions()));
        }

        if (query instanceof WildcardGetQuery) {
            WildcardGetQuery wcquery = (WildcardGetQuery)query;
            log.info(Utils.logPrefix(address, "Execute wildcard snmp get id=" + id + ", pc=" + pollingConfiguration + ", " + query.getClass().getSimpleName() + "=" + wcquery.getWildcardOid() + " -> " + wcquery.getOids()));
        }

        if (query instanceof GetQuery) {
            log.info(Utils.logPrefix(address, "Execute snmp command id=" + id + ", pc=" + pollingConfiguration + ", " + query.getClass().getSimpleName() + "=" + query.getOids()));
        }

        SnmpResponseListener listener = SnmpResponseListenerFactory.make(pollingConfiguration, query, new SnmpStats());
        // The interceptor must be registered before run starts the query, because it is how
        // results reach the callback; it returns null.
        listener.addInterceptor(oidVariableMap -> {
            callback.accept(responseHandler(id, address, query, oidVariableMap, sw));
            return null;
        });
        snmp.run(pollingConfiguration, target, query, listener);
    }

    /**
     * For example, {1.3.6.1.2.1.1.1.0: text, 1.3.6.1.2.1.1.2.0: endOfMibView} yields one binding,
     * status OK and completed true. A timeout marker instead also sets status TIMEOUT.
     */
    private CmdResp responseHandler(long id, String address, Query query, Map<OID, Variable> oidVariableMap, Stopwatch sw) {
        CmdResp response = new CmdResp(uuid, id);
        response.setStatus(CmdResp.STATUS.OK);

        // An AtomicBoolean lets the filter lambda record completion, since a lambda cannot assign
        // a local variable.
        AtomicBoolean queryCompleted = new AtomicBoolean(false);
        List<VariableBinding> snmpResponse = oidVariableMap.keySet().stream()
            .sorted()
            .filter(oid -> {
                Variable variable = oidVariableMap.get(oid);
                if (variable.equals(Null.endOfMibView)) {
                    queryCompleted.set(true);
                    return false;
                } else if (variable.equals(snmpTimeout)) {
                    queryCompleted.set(true);
                    response.setStatus(CmdResp.STATUS.TIMEOUT);
                    return false;
                }
                return true;
            })
            .map(oid -> new VariableBinding(oid, oidVariableMap.get(oid)))
            .collect(Collectors.toList());
        response.setResponse(snmpResponse);
        // Exit status is 0 even when the status is TIMEOUT; the timeout shows only in status and
        // completed.
        response.setExitStatus(0);
        response.setCompleted(queryCompleted.get());
        log.info(Utils.logPrefix(address, response.toString()));
        // The stopwatch started in executeSnmpQuery, so the logged time covers target setup
        // through the completing response.
        if (queryCompleted.get()) {
            log.info(Utils.logPrefix(address, "id=" + id + " " + query + ": finished in " + sw));
        }
        return response;
    }
}
