/*
 * Handles a device that is not polled this cycle: run() sends a start-of-cycle marker, one SUMMARY
 * response with refresh=0 and the request's identifiers, then an end-of-cycle marker. It starts no
 * SNMP queries or pings and never touches the latch, collector or counters set up by DevicePoller.
 * The parent gets System::nanoTime as its request ID generator, but this run() never calls it.
 */
package net.nordarel.agent.poller;

import java.util.Set;
import java.util.concurrent.Executor;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.kafka.IProducer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;

/***
 * The only function of this class is to send a device summary with a refresh flag, without polling the device.
 */
class MissingDevicePoller extends DevicePoller {

    private final Logger detailedLog;

    MissingDevicePoller(Agent.BulkRequest request, Set<BulkReqFlags> flags,
                        PollingCycle cycle, SnmpQueryManager snmp, IcmpPoller icmp,
                        PollingConfigurationManager pollingConfMgr, IProducer producer,
                        Executor executor, final MonitoringDataEmulator monitoringDataEmulator) {
        super(request, flags, cycle, snmp, icmp, pollingConfMgr, producer, executor, System::nanoTime,
                monitoringDataEmulator);
        // Logs to detailed.log under this subclass's own name, without the parent's "-detailed"
        // suffix.
        detailedLog = LoggerFactory.getLogger(this.getClass().getName(), "detailed.log");
    }

    /***
     * Thread start function
     */
    @Override public void run()
    {
        // The updatedAt of the request is echoed back so the receiver can match the summary to the
        // request version.
        long updatedAt = getRequest().getUpdatedAt();

        sendStartOfCycleMarker(pollingCycle);

        Agent.Response.Builder devSummaryResponse = Agent.Response.newBuilder();
        devSummaryResponse.setRole(Agent.Response.Role.SUMMARY);
        // The ID is read from the inherited field as it stands; this run() does not assign it.
        devSummaryResponse.setRequestID(requestId);
        devSummaryResponse.setRequestUpdatedAt(updatedAt);
        devSummaryResponse.setCycleNumber(pollingCycle.getCycleNumber());
        devSummaryResponse.setCycleTimestamp(pollingCycle.getCycleTimestamp());
        devSummaryResponse.setDeviceID(devId);
        devSummaryResponse.setAgent(Utils.getMyName());
        // Same refresh=0 entry that DevicePoller adds to its summary when the MISSING flag is set.
        devSummaryResponse.putValues("refresh", SNMP.Variables.newBuilder()
                .addVariables(SNMP.Variable.newBuilder().setInt(0).build())
                .build());

        detailedLog.info(Utils.commonLog(pollingCycle, "POLLING", getClass().getSimpleName() + ": " + address + ", devId=" + devId + " : sending device summary, flags=" + flags));

        // The summary is sent between the two markers, so it falls inside this device's cycle.
        sendAgentResponse(devSummaryResponse, pollingCycle);

        sendEndOfCycleMarker(pollingCycle);
    }
}
