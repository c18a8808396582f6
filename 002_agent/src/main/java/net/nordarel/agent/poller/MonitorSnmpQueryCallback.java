/*
 * Turns each asynchronous SNMP response for one device into a BulkResponse and publishes it to the
 * area's polling-response-all Kafka topic, keyed by the device address, while it accumulates
 * per-device statistics. onResponse updates the counters, maps each OID to its value or to the
 * SnmpQueryManager.timeout marker, sends the record, and hands the query future back to the
 * superclass in its finally block. Callers read the counters through the getters, clear them with
 * resetCounters, and can block on waitForCompletion until the inherited pending count drops to
 * zero.
 */
package net.nordarel.agent.poller;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.responses.BulkResponse;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.QueryFuture;
import net.nordarel.agent.snmp.query.SnmpQueryStub;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpGetResponseListener;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.snmp4j.PDU;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.smi.VariableBinding;

/**
 * Process results and statistic for multi-threaded SNMP polling.
 */
class MonitorSnmpQueryCallback extends SnmpGetResponseListener {
    private static final String LOGGER_NAME = new Throwable().getStackTrace()[0].getClassName();
    private final static Logger log = Logger.getLogger(LOGGER_NAME);

    private final String areaName;
    private final String address;
    /**
     * Sum in milliseconds of the round-trip times of every response and timeout counted since the
     * last reset, not a single sample.
     */
    private double lastSnmpRttMs = 0;
    private int responseCounter = 0;
    private int timeoutCounter = 0;
    /**
     * Wall-clock time of the last non-null response; resetCounters leaves it untouched, so it
     * survives resets.
     */
    private long lastContactTimeMs = 0;
    private final KafkaProducer<String, Object> producer;

    MonitorSnmpQueryCallback(String areaName, String address, PollingConfiguration pc,
                             KafkaProducer<String, Object> producer) {
        super(pc);
        this.areaName = areaName;
        this.address = address;
        this.producer = producer;
    }

    public String getAddress() {
        return address;
    }

    void resetCounters() {
        lastSnmpRttMs = 0;
        responseCounter = 0;
        timeoutCounter = 0;
    }

    public double getLastSnmpRttMs() {
        return lastSnmpRttMs;
    }

    public int getResponseCounter() {
        return responseCounter;
    }

    public long getLastContactTimeMs() {
        return lastContactTimeMs;
    }

    /**
     * Count SNMP timeouts for a device.
     * @return number of SNMP timeouts
     */
    public int getTimeoutCounter() {
        return timeoutCounter;
    }

    /**
     * process SNMP response from polled device
     */
    public void onResponse(ResponseEvent event) {
        QueryFuture future = null;
        try {
            super.responseReceived(event);

            PDU request = event.getRequest();
            SnmpQueryStub stub = (SnmpQueryStub) event.getUserObject();
            future = stub.getFuture();

            responseCounter++;
            // Elapsed nanoseconds since the stub recorded its send time, divided by 1e6; for
            // example 2,500,000 ns adds 2.5 ms.
            lastSnmpRttMs += (System.nanoTime() - stub.getQuerySentTimeNs()) / 1e6;

            PDU response = event.getResponse();

            BulkResponse resp = new BulkResponse();
            resp.setAddress(address);
            // A null response PDU means no reply arrived, so every requested OID is reported with
            // the timeout marker and the consumer still sees one entry per requested OID.
            if (response == null) {
                // Note that distinguished values are used for SNMP request timeout and interrupts
                timeoutCounter++;
                if (Utils.getDebugLevel() > 0) {
                    log.warn("  " + address + ": timeout; " + request.getVariableBindings());
                }

                for (VariableBinding vb : request.getVariableBindings()) {
                    resp.getValues().put(vb.getOid().toString(), SnmpQueryManager.timeout);
                }
            }
            else {
                if (Utils.getDebugLevel() > 0) {
                    log.warn("  " + address + ": response; " + response.getVariableBindings());
                }

                for (VariableBinding vb : response.getVariableBindings()) {
                    resp.getValues().put(vb.getOid().toString(), vb.getVariable());
                }
                lastContactTimeMs = System.currentTimeMillis();
            }

            String topic = Utils.topic(areaName, "polling-response-all");
            ProducerRecord<String, Object> record = new ProducerRecord<>(topic, address, resp);
            // The send is asynchronous, and failures reported to the callback are only logged.
            producer.send(record, (metadata, exception) -> {
                if (exception != null) {
                    log.error("Producer error, topic=" + topic, exception);
                }
            });
        }
        catch (Exception ex) {
            log.error("Unknown exception: ", ex);
        }
        finally {
            // Runs even when processing fails; future is still null if the failure happens before
            // the stub is read, and that null is passed on.
            super.notifyCompletion(future);
        }
    }

    void skipQuery() {
        // Counts a query that was not sent as a response, without touching the timeout count or
        // the RTT sum.
        responseCounter++;
    }

    boolean waitForCompletion(long timeoutMs) throws InterruptedException {
        // Waits at most once, on the inherited pending counter's monitor, then reports whether
        // pending has reached zero or below; a timeoutMs of 0 makes Object.wait wait without
        // limit.
        synchronized (pending) {
            if (pending.get() > 0) {
                pending.wait(timeoutMs);
                return pending.get() <= 0;
            }
            return true;
        }
    }
}
