/*
 * Turns each SNMP reply for one device into a polling-data AgentResponse for the current cycle.
 * beginCycle must run first in every cycle: it stores the context and the BulkRequest and resets
 * the counters, and onResponse throws if no context was ever set. onResponse maps reply bindings
 * to triplets through the BulkRequest, or stores the timeout marker for each requested OID that
 * has a triplet. It then passes the result to the callback and, in its finally block, releases one
 * pending request. The counters and the RTT sum feed the per-cycle figures.
 */
package net.nordarel.agent.snmp.response_listener;

import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

public class MonitorSnmpQueryCallback extends SnmpGetResponseListener {
	private final int devId;
	private final String address;
	/**
	 * Millisecond sum over non-timeout replies in this cycle. getAvgSnmpRttMs divides it by
	 * responseCounter.
	 */
	private double sumSnmpRttForCycleMs;
	private long lastContactTimeMs = 0; // when data was actually polled in the polling cycle

	private final LongAdder responseCounter = new LongAdder();
	private final LongAdder timeoutCounter = new LongAdder();

	/**
	 * Counted down only by skipQuery. onResponse releases through the inherited pending count
	 * instead.
	 */
	private final CountUpDownLatch latch;

	private int cycleNumber;
	private long cycleTimestamp;
	private PollingCycleContext context;
	private BulkRequest request;

	private final BiFunction<PollingCycleContext, AgentResponse, Void> callback;

	public MonitorSnmpQueryCallback(int devId, String address, PollingConfiguration pc, CountUpDownLatch latch,
									BiFunction<PollingCycleContext, AgentResponse, Void> callback) {
		super(pc);
		this.devId = devId;
		this.address = address;
		this.latch = latch;
		this.callback = callback;
		sumSnmpRttForCycleMs = 0;
	}

	public String getAddress() {
		return address;
	}

	public void beginCycle(PollingCycleContext context, BulkRequest request) {
		this.context = context;
		// Reset per-cycle counters left over from the previous polling cycle
		sumSnmpRttForCycleMs = 0;
		responseCounter.reset();
		timeoutCounter.reset();

		this.cycleNumber = context.getCycleNumber();
		this.cycleTimestamp = context.getCycleTimestamp();

		this.request = request;

		if (Utils.getDebugLevel() > 0) {
			log.info(Utils.commonLog(context, "POLLING", this.address + " : MonitorSnmpQueryCallback: begin polling cycle"));
		}
	}

	public double getSumSnmpRttForCycleMs() {
		return sumSnmpRttForCycleMs;
	}

	public int getResponseCounter() {
		return responseCounter.intValue();
	}

	public long getLastContactTimeMs() {
		return lastContactTimeMs;
	}

	public int getTimeoutCounter() {
		return timeoutCounter.intValue();
	}

	@Override
	public void onResponse(ResponseEvent event) {
		if (context == null) {
			throw new NullPointerException("context can not be null");
		}

		try {
			responseReceived(event);
			PDU request = event.getRequest();
			SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
			context.incrResponsesReceived();

			PDU response = event.getResponse();
			AgentResponse agentResponse = AgentResponse.makePollingDataResponse();
			agentResponse.setCycleNumber(cycleNumber);
			agentResponse.setCycleTimestamp(cycleTimestamp);
			agentResponse.setDevId(devId);

			// allMatch is true on an empty binding list, so an empty reply, such as the simulated
			// one, also counts as a timeout.
			boolean timeout = response == null || response.getVariableBindings().stream()
					.allMatch(vb -> vb.getVariable() == null || vb.getVariable().isException());

			if (timeout) {
				timeoutCounter.add(1);
				if (Utils.getDebugLevel() > -1) {
					log.warn(Utils.logPrefix(address,
							"timeout; request=" + request.getVariableBindings().stream()
									.map(VariableBinding::getOid).collect(Collectors.toList())));
				}
				// Add all requested triplets, but without any data
				for (VariableBinding vb : request.getVariableBindings()) {
					// OIDs are matched as strings. A binding with no triplet is left out of the
					// response.
					String triplet = this.request.findTriplet(vb.getOid().toString());
					if (triplet != null) {
						agentResponse.put(triplet, SnmpQueryManager.timeout);
					}
				}
			}
			else {
				responseCounter.add(1);
				// Example: a request sent at 1,000,000,000 ns and handled at 1,004,500,000 ns adds
				// 4.5 ms.
				sumSnmpRttForCycleMs += (System.nanoTime() - stub.getQuerySentTimeNs()) / 1_000_000.0;
				if (Utils.getDebugLevel() > 1) {
					log.warn(Utils.logPrefix(address, "response=" + response));
				}
				for (VariableBinding vb : response.getVariableBindings()) {
					String triplet = this.request.findTriplet(vb.getOid().toString());
					if (triplet != null) {
						agentResponse.put(triplet, vb.getVariable());
					}
				}

				// Calculate the time of  contact with the device. To be exposed in the monitoring metrics
				lastContactTimeMs = context.getCycleTimestamp() + System.currentTimeMillis() - context.getCycleStartTimeMsLocal();
			}

			if (Utils.getDebugLevel() > 0) {
				log.info(Utils.logPrefix(address, agentResponse.brief()));
			}
			// Runs for timeouts as well as data, so the callback gets one response per reply event
			// unless an earlier step throws.
			callback.apply(context, agentResponse);
			context.incrResponseMessagesSent();

		} catch (Throwable ex) {
			// Catching Throwable keeps a bad reply from propagating onto the SNMP4J thread, and
			// the finally block still releases the pending count.
			log.error("Unknown exception: ", ex);
		} finally {
			if (Utils.getDebugLevel() > 0) {
				log.info(Utils.commonLog(context, "POLLING", this.address + " : MonitorSnmpQueryCallback: complete cycle"));
			}
			notifyCompletion();
		}
	}

	public double getAvgSnmpRttMs() {
		int numResponses = responseCounter.intValue();
		// Example: 3 responses summing to 12.6 ms give 4.2 ms. With no responses the method
		// returns 0 instead of dividing by zero.
		return  numResponses > 0 ? sumSnmpRttForCycleMs/numResponses : 0;
	}

	/**
	 * Counts a skipped query as a response and releases the shared latch directly. It does not
	 * touch the pending count or call the callback.
	 */
	public void skipQuery() {
		log.info(Utils.commonLog(context, "POLLING", this.address + " : MonitorSnmpQueryCallback: skip query"));
		responseCounter.add(1);
		latch.countDown();
	}
}
