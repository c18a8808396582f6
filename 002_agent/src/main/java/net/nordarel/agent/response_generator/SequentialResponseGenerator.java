/*
 * Sends agent responses for one device to Kafka and frames each polling cycle with start-of-cycle
 * and end-of-cycle marker responses. Each marker carries the current requestId, the cycle number
 * and timestamp from the context, and devId. Both markers go through sendAgentResponse, which
 * traces the message when the debug level is above 0, hands it to the producer asynchronously, and
 * counts it in the context. The context's SOC and EOC counters are incremented only after the
 * marker has been handed off. Subclasses build on these protected members, and reset does nothing
 * here.
 */
package net.nordarel.agent.response_generator;

import java.io.Serializable;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;

public class SequentialResponseGenerator {
    private final Logger log;
    /**
     * Second logger, created with "detailed.log", and used only for per-message traces when the
     * debug level is above 0.
     */
    private final Logger detailedLog;

    protected final String address;

    protected final int devId;

    /**
     * Starts at 0 and nothing in this class changes it, so the markers carry whatever value a
     * subclass assigns.
     */
    protected long requestId;

    protected final KafkaProducer<Long, Serializable> responseKafkaProducer;

    public SequentialResponseGenerator(
            final String address,
            final int devId,
            final KafkaProducer<Long, Serializable> responseKafkaProducer
    ) {

        this.address = address;
        this.devId = devId;
        this.responseKafkaProducer = responseKafkaProducer;
        this.requestId = 0;

        this.log = LoggerFactory.getLogger(getClass().getName());
        this.detailedLog = LoggerFactory.getLogger(getClass().getName(), "detailed.log");
    }

    protected void sendStartOfCycleMarker(PollingCycleContext context) {
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(context, "POLLING", getClass().getSimpleName() + ": " + address + " : sending soc"));
        }

        AgentResponse resp = AgentResponse.makeStartOfCycleResponse();
        resp.setRequestId(requestId);
        resp.setCycleNumber(context.getCycleNumber());
        resp.setCycleTimestamp(context.getCycleTimestamp());
        resp.setDevId(devId);

        sendAgentResponse(resp, context);
        // Counts markers handed to the producer, not markers confirmed by Kafka.
        context.getSocNumber().increment();
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void sendEndOfCycleMarker(PollingCycleContext context) {
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(context, "POLLING", getClass().getSimpleName() + ": " + address + " : sending eoc"));
        }

        AgentResponse resp = AgentResponse.makeEndOfCycleResponse();
        resp.setRequestId(requestId);
        resp.setCycleNumber(context.getCycleNumber());
        resp.setCycleTimestamp(context.getCycleTimestamp());
        resp.setDevId(devId);

        sendAgentResponse(resp, context);
        context.getEocNumber().increment();
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void sendAgentResponse(AgentResponse resp, PollingCycleContext context) {
        if (Utils.getDebugLevel() > 0) {
            detailedLog.info(Utils.commonLog(context, "POLLING", "  " + address + " " + resp.brief()));
        }

        // send returns at once, and the delivery outcome goes only to the onCompletion callback.
        // The counter below therefore counts hand-offs, not acknowledged deliveries.
        responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
        context.incrResponseMessagesSent();
    }

    ////////////////////////////////////////////////////////////////////////////////

    protected void reset() { }

    ////////////////////////////////////////////////////////////////////////////////

    public String getAddress() {
        return address;
    }
}
