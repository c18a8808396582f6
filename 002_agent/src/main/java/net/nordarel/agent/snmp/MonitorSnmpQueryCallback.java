/*
 * Handles each SNMP reply for one device during a polling cycle. beginCycle must run first to
 * store the cycle context and request and reset the per-cycle counters; onResponse throws if no
 * context was ever set. For every reply or timeout, onResponse clears and refills the single
 * shared AgentResponse with cycle and device data plus one value per binding. It updates the RTT
 * sum and counters and sends a record to Kafka. In its finally block it completes the query future
 * and counts down the shared latch. skipQuery counts a query without sending anything.
 */
package net.nordarel.agent.snmp;

import java.io.Serializable;
import java.util.concurrent.atomic.LongAdder;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpGetResponseListener;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

public class MonitorSnmpQueryCallback extends SnmpGetResponseListener {
    /**
     * Element 0 of a stack trace made in the static initializer is this class's own frame, so the
     * logger takes this class's fully qualified name.
     */
    private static final String LOGGER_NAME =
        new Throwable().getStackTrace()[0].getClassName();
    private static final Logger log = Logger.getLogger(LOGGER_NAME);
    private final int devId;
    private final String address;
    /**
     * Holds the total round-trip time of the current cycle. getAvgSnmpRttMs divides it by
     * responseCounter, and beginCycle resets it.
     */
    private double sumSnmpRttForCycleMs = 0;
    /**
     * beginCycle does not reset this value, so it carries over from earlier cycles until a reply
     * that is not a timeout arrives.
     */
    private long lastContactTimeMs = 0;
    private final LongAdder responseCounter = new LongAdder();
    private final LongAdder timeoutCounter = new LongAdder();
    private final KafkaProducer<Long, Serializable> producer;
    private final CountUpDownLatch latch;
    /**
     * The same object is cleared and refilled for every reply, so each Kafka record is built from
     * its contents right after it is filled.
     */
    private final AgentResponse agentResponse;
    private int cycleNumber;
    private long cycleTimestamp;
    private PollingCycleContext context;
    private BulkRequest request;

    /**
     * @param producer Kafka producer. This method will use it to send multiple results to Kafka
     * @param latch    cycleLatch used to synchronize multiple callbacks. All callbacks add
     *                 themselves to this latch so that main thread can wait while all queries are
     *                 completed.
     */
    public MonitorSnmpQueryCallback(
        int devId,
        String address,
        PollingConfiguration pc,
        KafkaProducer<Long, Serializable> producer,
        CountUpDownLatch latch,
        AgentResponse agentResponse) {
        super(pc);
        this.devId = devId;
        this.address = address;
        this.producer = producer;
        this.latch = latch;
        this.agentResponse = agentResponse;
    }

    public String getAddress() {
        return address;
    }

    public AgentResponse getAgentResponse() {
        return agentResponse;
    }

    /**
     * Resets the RTT sum and both counters but not lastContactTimeMs.
     */
    public void beginCycle(PollingCycleContext context, BulkRequest request) {
        this.context = context;
        sumSnmpRttForCycleMs = 0;
        responseCounter.reset();
        timeoutCounter.reset();
        this.cycleNumber = context.getCycleNumber();
        this.cycleTimestamp = context.getCycleTimestamp();
        this.request = request;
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

    /*
     * Extract SNMP values from a response. Add an element to the agentResponse object
     * for each SNMP attribute.
     */
    @Override
    public void onResponse(ResponseEvent event) {
        if (context == null) {
            throw new NullPointerException("context can not be null");
        }
        QueryFuture future = null;

        try {
            responseReceived(event);
            PDU pdu = event.getRequest();
            // If the user object is not an SnmpQueryStub, the cast fails and the catch below
            // handles it, so the latch is still counted down.
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            future = stub.getFuture();

            // Timeouts are counted here too, and their wait time goes into the RTT sum. Replies of
            // 10 ms and 10 ms plus a 1000 ms timeout give an average of 1020 / 3 = 340 ms.
            responseCounter.add(1);
            context.incrResponsesReceived();

            /*
             * rttMs = (endTimeNs - startTimeNs) / 1e6
             */
            sumSnmpRttForCycleMs += (System.nanoTime() - stub.getQuerySentTimeNs()) / 1e6;

            PDU response = event.getResponse();

            agentResponse.clear();
            agentResponse.setCycleNumber(cycleNumber);
            agentResponse.setCycleTimestamp(cycleTimestamp);
            agentResponse.setDevId(devId);
            agentResponse.setAddress(address);

            // SNMP4J reports a timed-out request as an event whose response PDU is null.
            if (response == null) {
                // timeout
                timeoutCounter.add(1);
                context.incrTimeoutCounter();

                if (Utils.getDebugLevel() > 0)
                    log.warn("  " + address + ": timeout; " + pdu.getVariableBindings());
                // The reply carries no bindings, so each OID from the request is given the timeout
                // marker under its triplet.
                for (VariableBinding vb : pdu.getVariableBindings()) {
                    String triplet = request.findTriplet(vb.getOid().toString());
                    agentResponse.put(triplet, SnmpQueryManager.timeout);
                }
            } else {
                for (VariableBinding vb : response.getVariableBindings()) {
                    String triplet = request.findTriplet(vb.getOid().toString());
                    agentResponse.put(triplet, vb.getVariable());
                }
                // Moves local elapsed time onto the cycle's timeline. With a cycle timestamp of
                // 1,000,000, a local start of 5,000 and a current time of 5,300, the result is
                // 1,000,300.
                lastContactTimeMs = context.getCycleTimestamp() + System.currentTimeMillis() -
                    context.getCycleStartTimeMsLocal();
            }
            int numResponses = responseCounter.intValue();

            agentResponse.setAvgSnmpRttMs(getAvgSnmpRttMs());
            agentResponse.setResponseCounter(numResponses);
            agentResponse.setTimeoutCounter(timeoutCounter.intValue());
            agentResponse.setLastContactTimeMs(lastContactTimeMs);

            if (Utils.getDebugLevel() > 0)
                log.info("  " + address + " " + agentResponse.brief());
            producer.send(agentResponse.makeRecord(context), KafkaProducerFactory::onCompletion);
            context.incrResponseMessagesSent();

        /*
         * Log all errors encountered while processing SNMP callbacks...
         */
        } catch (Throwable ex) {
            // The error is logged and not rethrown, so one bad reply does not stop the cycle.
            log.error("Unknown exception: ", ex);

            /*
             * The notifyCompletion/countDown must do even if exception is thrown
             * by the logic above. Otherwise, main thread will hang on
             * cycleLatch.await() call forever.
             */
        } finally {
            notifyCompletion(future);
            latch.countDown();
        }
    }

    public double getAvgSnmpRttMs() {
        int numResponses = responseCounter.intValue();
        // With no responses yet, this returns 0 instead of dividing by zero.
        return numResponses > 0 ? sumSnmpRttForCycleMs / numResponses : 0;
    }

    /**
     * Counts a skipped query as handled and decrements the latch;
     * otherwise the poller would wait on it forever.
     */
    public void skipQuery() {
        // The count goes up but the RTT sum does not, which lowers the average: a 30 ms sum over
        // two replies plus one skip gives 10 ms. No record is sent and the context counters are
        // left unchanged.
        responseCounter.add(1);
        latch.countDown();
    }
}
