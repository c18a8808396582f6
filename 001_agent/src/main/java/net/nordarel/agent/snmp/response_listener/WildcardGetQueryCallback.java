/*
 * Walks a device, merging every batch of variable bindings into one OID-sorted map. When the walk
 * completes, the lowest OID matching the wildcard pattern built from the input handle is sent
 * downstream. It goes as a polling-data response under that handle's triplet, carrying the
 * downstream callback's cycle number, timestamp and device id.
 */
package net.nordarel.agent.snmp.response_listener;

import com.google.common.collect.Maps;

import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.polling_config.PollingConfiguration;

import org.jetbrains.annotations.NotNull;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class WildcardGetQueryCallback extends SnmpWalkResponseListener {

    private final MonitorSnmpQueryCallback downstreamCallback;
    private final String inputHandle;
    private final WildcardOid wcOid;
    /**
     * Sorted by OID, so findFirst in callComplete yields the lowest matching OID; a later binding
     * for the same OID overwrites the earlier one.
     */
    private final Map<OID,Variable> results = Maps.newTreeMap();

    public WildcardGetQueryCallback(MonitorSnmpQueryCallback downstreamCallback,
            String inputHandle, @NotNull PollingConfiguration pc) {
        super(pc);
        this.downstreamCallback = downstreamCallback;
        this.inputHandle = inputHandle;
        wcOid = new WildcardOid(inputHandle);

        // Each batch of varbinds handed to this interceptor is merged into results.
        addInterceptor(varbinds -> { results.putAll(varbinds); return null; });
    }

    @Override
    protected void callComplete() {
        results.keySet().stream().filter(wcOid::matches).findFirst()
                .ifPresent(oid -> sendResponse(oid, results.get(oid)));
    }

    private void sendResponse(OID firstMatching, Variable variable) {
        AgentResponse agentResponse = AgentResponse.makePollingDataResponse();
        //copy cycle parameters from the original downstream callback
        agentResponse.setCycleNumber(downstreamCallback.cycleNumber);
        agentResponse.setCycleTimestamp(downstreamCallback.cycleTimestamp);
        agentResponse.setDevId(downstreamCallback.devId);

        String triplet = downstreamCallback.request.findTriplet(inputHandle);
        // If the handle has no triplet, the response is still sent, just without this value.
        if (triplet != null)
            agentResponse.put(triplet, variable);
        log.info(Utils.commonLog(downstreamCallback.cycleNumber, downstreamCallback.cycleTimestamp, "POLLING",
                downstreamCallback.address + ", devId=" + downstreamCallback.devId + " : wildcard query response: "
                        + wcOid + " -> " + firstMatching + ", triplet=" + triplet + ", var=" + variable));
        downstreamCallback.sendResponse(agentResponse);
    }

}
