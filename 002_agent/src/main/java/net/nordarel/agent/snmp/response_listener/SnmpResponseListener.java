/*
 * Base class for SNMP4J response listeners that tracks outstanding requests. The manager's run
 * calls incrementPending before each send, and each onResponse ends with notifyCompletion, which
 * calls notifyAll on the counter when it reaches zero. Interceptors receive the OID-to-value map
 * that subclasses build.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;

import org.apache.log4j.Logger;
import org.snmp4j.Snmp;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.event.ResponseListener;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public abstract class SnmpResponseListener implements ResponseListener {
	private final Logger log;

	protected final PollingConfiguration pc;

	/**
	 * Number of pending SNMP requests at a time.
	 */
	private final AtomicInteger pending = new AtomicInteger(0);

	final List<Function<Map<OID, Variable>, Void>> interceptors = Lists.newArrayList();

	SnmpResponseListener(PollingConfiguration pc) {
		this.pc = pc;
		log = LoggerFactory.getLogger(getClass().getName());
	}

	/**
	 * One use is intercepting the response before processing it
	 */
	public void addInterceptor(Function<Map<OID, Variable>, Void> interceptor) {
		interceptors.add(interceptor);
	}

	public abstract void onResponse(ResponseEvent event);

	public void incrementPending() {
		synchronized (pending) {
			pending.incrementAndGet();
		}

	}

	void responseReceived(ResponseEvent event) {
		// Cancels the request in the Snmp session that sent it, so SNMP4J stops tracking it. A
		// failure here is only logged.
		try {
			((Snmp)event.getSource()).cancel(event.getRequest(), this);
		} catch (Exception e) {
			log.error(e);
		}

	}



	void notifyCompletion() {
		// notifyAll needs the counter's monitor. Only a decrement that lands exactly on zero wakes
		// the waiters.
		synchronized (pending) {
			if (pending.decrementAndGet() == 0)
				pending.notifyAll();
		}

	}
}
