/*
 * Base for SNMP4J response listeners: it holds the polling configuration, a logger writing to
 * snmp.log, and the interceptors that subclasses feed with each OID-to-variable map they produce.
 * The static factory picks the subclass from the query type and returns a constructor reference
 * that still needs the configuration.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;

public abstract class SnmpResponseListener
        implements ResponseListener {
    protected final PollingConfiguration pc;
    protected final Logger log;

    SnmpResponseListener(PollingConfiguration pc) {
        this.pc = pc;
        log = LoggerFactory.getLogger(this.getClass().getName(), "snmp.log");
    }

    /**
     * Interceptors are called in the order they were added.
     */
    final List<Consumer<Map<OID, SNMP.Variable>>> interceptors = Lists.newArrayList();

    public void addInterceptor(Consumer<Map<OID, SNMP.Variable>> interceptor) {
        interceptors.add(interceptor);
    }

    abstract public void onResponse(ResponseEvent event);

    /**
     * Cancels the request on the Snmp session taken from the event source, so the session drops it
     * once a reply has arrived; a failure here is only logged, and the reply is still processed.
     */
    void responseReceived(ResponseEvent event) {
        try {
            ((Snmp)event.getSource()).cancel(event.getRequest(), this);
        } catch (Exception e) {
            log.error(e);
        }
    }

    public static Function<PollingConfiguration, SnmpResponseListener> factory(SNMP.Query q) {
        switch (q.getType()) {
            case GET: return SnmpGetResponseListener::new;
            case WALK: return SnmpWalkResponseListener::new;
            // Query types other than GET and WALK are rejected before any listener is built.
            default: throw new IllegalArgumentException("Unsupported SNMP query type " + q.getType());
        }
    }
}
