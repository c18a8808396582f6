/*
 * Replaces the polling cycle for a device flagged as missing with a fixed sequence: a start
 * marker, a device summary carrying refresh=0 and a request update time of 0, and an end marker.
 * No SNMP or ICMP query is sent.
 */
package net.nordarel.agent.poller;

import java.io.Serializable;
import java.util.Set;
import java.util.concurrent.ForkJoinPool;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Integer32;

class MissingDevicePoller extends DevicePoller {
    private final Logger log = LoggerFactory.getLogger(getClass().getName());
    private final Logger detailedLog = LoggerFactory.getLogger(getClass().getName(), "detailed.log");


    MissingDevicePoller(String uuid, SnmpQueryManager snmp, int devId, String address,
                        PollingConfigurationManager pollingConfMgr, KafkaProducer<Long, Serializable> responseKafkaProducer,
                        ForkJoinPool executor) {
        super(uuid, snmp, devId, address, pollingConfMgr, responseKafkaProducer, executor);
    }

    /**
     * Empty, so unlike the parent it neither shuts down the executor it was given nor sets the
     * stop flag.
     */
    @Override
    public void shutdown() {
    }

    @Override
    void execute(PollingCycleContext context, Set<BulkReqFlags> flags, long submitted) {
        sendStartOfCycleMarker(context);

        AgentResponse devSummaryResponse = AgentResponse.makeDeviceSummaryResponse();
        devSummaryResponse.setRequestId(requestId);
        devSummaryResponse.setRequestUpdatedAt(0);
        devSummaryResponse.setCycleNumber(context.getCycleNumber());
        devSummaryResponse.setCycleTimestamp(context.getCycleTimestamp());
        devSummaryResponse.setDevId(devId);
        devSummaryResponse.getValues().put("refresh", new Integer32(0));
        detailedLog.info(Utils.commonLog(context, "POLLING", this.getClass().getSimpleName() + ": " + address + ", devId=" + request.getDevId() + " : sending device summary, flags=" + flags));

        sendAgentResponse(devSummaryResponse, context);
        sendEndOfCycleMarker(context);
    }
}
