/*
 * Holds the identity and per-cycle state of one polling cycle: cycle number and timestamp, local
 * start and end times, the response topic, and LongAdder counters that pollers update
 * concurrently. Poller builds one instance per cycle, calls reset, then sets the interval and end
 * time.
 */
package net.nordarel.agent.poller;

import java.util.concurrent.atomic.LongAdder;

import net.nordarel.agent.common.Utils;

public class PollingCycleContext {

    private int cycleNumber;
    private long cycleTimestamp;

    private final String uuid;
    private final String areaName;
    private final String region;
    private final String responseTopic;
    private long cycleStartTimeMsLocal;
    private long cycleEndTimeMs;
    private long pollingIntervalMs;

    private final LongAdder socNumber = new LongAdder();
    private final LongAdder eocNumber = new LongAdder();
    private final LongAdder queriesSent = new LongAdder();
    private final LongAdder responsesReceived = new LongAdder();
    private final LongAdder responseMessagesSent = new LongAdder();

    private final LongAdder upToDateRequestsCount = new LongAdder();

    PollingCycleContext(String areaName, String uuid, String region) {
        this.areaName = areaName;
        this.uuid = uuid;
        this.region = region;
        // A region of "west" gives "agent-response.west", which Utils.topic combines with the area
        // name.
        responseTopic = Utils.topic(areaName, "agent-response.{region}".replace("{region}", region));
    }

    /**
     * socNumber, eocNumber and pollingIntervalMs are not cleared here, so on a reused instance
     * they carry over between resets.
     */
    public void reset(int cycleNumber, long cycleTimestamp) {
        this.cycleNumber = cycleNumber;
        this.cycleTimestamp = cycleTimestamp;
        queriesSent.reset();
        responsesReceived.reset();
        responseMessagesSent.reset();
        cycleStartTimeMsLocal = System.currentTimeMillis();
        cycleEndTimeMs = 0;
        upToDateRequestsCount.reset();
    }

    public String getUuid() {
        return uuid;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public String getAreaName() {
        return areaName;
    }

    public String getRegion() {
        return region;
    }

    public String getResponseTopic() {
        return responseTopic;
    }

    public void incrQueriesSent() {
        queriesSent.increment();
    }
    public void incrResponsesReceived() {
        responsesReceived.increment();
    }
    public void incrResponseMessagesSent() {
        responseMessagesSent.increment();
    }

    /**
     * intValue narrows the adder's sum to int.
     */
    public int getQueriesSent() {
        return queriesSent.intValue();
    }

    public int getResponsesReceived() {
        return responsesReceived.intValue();
    }

    public int getResponseMessagesSent() {
        return responseMessagesSent.intValue();
    }

    /**
     * Returns the adder itself, so callers increment it directly.
     */
    public LongAdder getSocNumber() {
        return socNumber;
    }

    public LongAdder getEocNumber() {
        return eocNumber;
    }

    public long getCycleStartTimeMsLocal() {
        return cycleStartTimeMsLocal;
    }

    public long getCycleEndTimeMs() {
        return cycleEndTimeMs;
    }

    public void setCycleEndTimeMs(long cycleEndTimeMs) {
        this.cycleEndTimeMs = cycleEndTimeMs;
    }

    public LongAdder getUpToDateRequestsCount() {
        return upToDateRequestsCount;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }
}
