/*
 * Collects one device's SNMP replies during a polling cycle and turns each into an AgentResponse
 * that is handed to the onComplete callback. beginCycle must be called first: it stores the cycle
 * and BulkRequest and resets the per-cycle counters. Each onResponse event is classed as a timeout
 * or as data, and its OIDs are mapped to triplets through the BulkRequest. The counters, the
 * average round-trip time and the last contact time are read through the getters after responses
 * arrive.
 */
package net.nordarel.agent.snmp.response_listener;

import java.util.concurrent.atomic.DoubleAdder;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycle;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.log4j.Level;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

/**
 * Tracks query responses and timeouts for monitoring.
 */
public class MonitorSnmpQueryCallback extends SnmpGetResponseListener {
    protected final int devId;
    protected final String address;
    /**
     * Milliseconds summed over responses with data only; getAvgSnmpRttMs divides it by
     * responseCounter.
     */
    private final DoubleAdder sumSnmpRttForCycleMs = new DoubleAdder();
    private long lastContactTimeMs; // time of last response with data, in cycle time base
    private final LongAdder responseCounter = new LongAdder(); // responses with data
    private final LongAdder timeoutCounter = new LongAdder();
    /**
     * Copied from the cycle in beginCycle and stamped onto every AgentResponse built in
     * onResponse.
     */
    int cycleNumber;
    long cycleTimestamp;
    private PollingCycle cycle;
    protected BulkRequest request;

    private final BiConsumer<PollingCycle, AgentResponse> onComplete;

    public MonitorSnmpQueryCallback(int devId, String address, PollingConfiguration pc, BiConsumer<PollingCycle, AgentResponse> onComplete) {
        super(pc);
        this.devId = devId;
        this.address = address;
        this.onComplete = onComplete;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Resets every counter except lastContactTimeMs, which keeps its value from earlier cycles
     * until a new data response arrives.
     */
    public void beginCycle(PollingCycle cycle, BulkRequest request) {
        this.cycle = cycle;
        sumSnmpRttForCycleMs.reset();
        responseCounter.reset();
        timeoutCounter.reset();
        this.cycleNumber = cycle.getCycleNumber();
        this.cycleTimestamp = cycle.getCycleTimestamp();
        this.request = request;
        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.commonLog(cycle, "POLLING", address + " : MonitorSnmpQueryCallback: begin polling cycle"));
        }
    }

    public int getResponseCounter() {
        return this.responseCounter.intValue();
    }

    public long getLastContactTimeMs() {
        return lastContactTimeMs;
    }
    public int getTimeoutCounter() {
        return this.timeoutCounter.intValue();
    }
    @Override
    public void onResponse(ResponseEvent event) { // process incoming PDU
        try {
            responseReceived(event);

            // This local PDU shadows the request field; the field (this.request) is the
            // BulkRequest that maps OIDs to triplets.
            PDU request = event.getRequest();
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();

            cycle.incrResponsesReceived();
            PDU response = event.getResponse();
            AgentResponse agentResponse = AgentResponse.makePollingDataResponse();
            agentResponse.setCycleNumber(cycleNumber);
            agentResponse.setCycleTimestamp(cycleTimestamp);
            agentResponse.setDevId(devId);

            // getVariable() may return null even though it is annotated otherwise
            @SuppressWarnings("ConstantConditions")
            boolean timeout = response == null ||
                    response.getVariableBindings().stream()
                            .allMatch(vb -> (vb.getVariable() == null || vb.getVariable().isException()));
            // A null response counts as a timeout, and so does a response whose bindings are all
            // null or exceptions, e.g. two noSuchObject values; allMatch is true on an empty list,
            // so a response with no bindings is also a timeout.
            if (timeout) {
                timeoutCounter.add(1);
                String msg = Utils.logPrefix(address, "timeout; request=" +
                        request.getVariableBindings().stream().map(VariableBinding::getOid).collect(Collectors.toList()));
                LoggerFactory.log(log, Level.WARN, "timeout", 1, 100, msg);

                // The sent PDU's OIDs are used because a timed-out response may be null; OIDs with
                // no triplet in the BulkRequest are skipped.
                for (VariableBinding vb : request.getVariableBindings()) {
                    String triplet = this.request.findTriplet(vb.getOid().toString());
                    if (triplet != null) {
                        agentResponse.put(triplet, SnmpQueryManager.timeout);
                    }
                }
            } else { // normal response
                responseCounter.add(1);
                // Nanoseconds since the stub's send time converted to milliseconds, e.g. 2,500,000
                // ns adds 2.5.
                sumSnmpRttForCycleMs.add((System.nanoTime() - stub.getQuerySentTimeNs()) / 1e6);

                if (Utils.getDebugLevel() > 1) {
                    log.warn(Utils.logPrefix(address, "response=" + response));
                }

                for (VariableBinding vb : response.getVariableBindings()) {
                    String triplet = this.request.findTriplet(vb.getOid().toString());
                    if (triplet != null) {
                        agentResponse.put(triplet, vb.getVariable());
                    }
                }
                // Expressed in the cycle's time base: the cycle timestamp plus local time elapsed
                // since the cycle started, e.g. 10000 + (500250 − 500000) = 10250.
                lastContactTimeMs = cycle.getCycleTimestamp() +
                        System.currentTimeMillis() - cycle.getCycleStartTimeMsLocal();
            }
            // Sent for timeouts and data alike; if an exception is thrown earlier, the catch logs
            // it and no response is sent.
            sendResponse(agentResponse);
        } catch (Throwable ex) {
            log.error("Unknown exception: ", ex);
        } finally {
            if (Utils.getDebugLevel() > 0) {
                log.info(Utils.commonLog(cycle, "POLLING", address + " : MonitorSnmpQueryCallback: complete cycle"));
            }
        }
    }

    void sendResponse(AgentResponse agentResponse) {
        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.logPrefix(address, agentResponse.brief()));
        }
        // The callback runs before the sent-messages counter is incremented, so the count includes
        // only messages already delivered.
        onComplete.accept(cycle, agentResponse);
        cycle.incrResponseMessagesSent();
    }

    public double getAvgSnmpRttMs() {
        int numResponses = responseCounter.intValue();
        // Returns 0 when there are no responses, avoiding division by zero.
        return numResponses > 0 ? sumSnmpRttForCycleMs.sum() / numResponses : 0;
    }

    /**
     * Counts the skipped query as a response without adding any RTT, so it lowers getAvgSnmpRttMs.
     */
    public void skipQuery() {
        log.info(Utils.commonLog(cycle, "POLLING", address + " : MonitorSnmpQueryCallback: skip query"));
        this.responseCounter.add(1);
    }

}
