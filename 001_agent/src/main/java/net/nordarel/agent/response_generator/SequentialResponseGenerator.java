/*
 * Sends start-of-cycle and end-of-cycle marker responses for one device through a message
 * producer. Both markers fill the same header from the polling cycle: request id, cycle number and
 * timestamp, device id and agent name. Each is sent to the cycle's response topic, keyed by device
 * id. Every send bumps the cycle's sent-message counter, and each marker also bumps its own SOC or
 * EOC counter, so the cycle can tally what was emitted.
 */
package net.nordarel.agent.response_generator;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.IProducer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.PollingCycle;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;

public class SequentialResponseGenerator {
    private final Logger detailedLog;
    protected final String address;
    protected final int    devId;
    /**
     * Starts at 0 and is copied into every marker; this class never changes it, so subclasses own
     * any update.
     */
    protected long         requestId;
    protected final IProducer producer;

    public SequentialResponseGenerator(String address, int devId, IProducer producer) {
        this.address   = address;
        this.devId     = devId;
        this.producer  = producer;
        requestId      = 0;
        detailedLog = LoggerFactory.getLogger(this.getClass().getName(), "detailed.log");
    }

    protected void sendStartOfCycleMarker(PollingCycle cycle) {
        if (Utils.getDebugLevel() > 0)detailedLog.info(Utils.commonLog(cycle, "POLLING", this.getClass().getSimpleName() + ": " + address + " : sending soc"));

        Agent.Response.Builder resp = Agent.Response.newBuilder();
        resp.setRole(Agent.Response.Role.SOC);
        populateResponse(resp, cycle);
        sendAgentResponse(resp, cycle);
        // The SOC counter is raised only after produce returns, so an exception from the producer
        // leaves it unchanged.
        cycle.incrementSocCount();
    }

    protected void sendEndOfCycleMarker(PollingCycle cycle) {
        if (Utils.getDebugLevel() > 0) detailedLog.info(Utils.commonLog(cycle, "POLLING", this.getClass().getSimpleName() + ": " + address + " : sending eoc"));

        Agent.Response.Builder resp = Agent.Response.newBuilder();
        resp.setRole(Agent.Response.Role.EOC);
        populateResponse(resp, cycle);
        sendAgentResponse(resp, cycle);
        cycle.incrementEocCount();
    }

    protected void sendAgentResponse(final Agent.Response.Builder resp, PollingCycle cycle) {
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(cycle, "POLLING", "  " + address + " " + resp));
        }
        // The builder's device id, set by populateResponse, serves as the message key, so all
        // responses for one device share a key.
        producer.produce(cycle.getResponseTopic(), resp.getDeviceID(), resp.build(), false);
        cycle.incrResponseMessagesSent();
    }

    /**
     * Fills only the common header fields, so callers set the role and any payload on the builder
     * themselves.
     */
    private void populateResponse(Agent.Response.Builder response, PollingCycle cycle) {
        response.setRequestID(requestId);
        response.setCycleNumber(cycle.getCycleNumber());
        response.setCycleTimestamp(cycle.getCycleTimestamp());
        response.setDeviceID(devId);
        response.setAgent(Utils.getMyName());
    }

    public String getAddress() {
        return address;
    }

}
