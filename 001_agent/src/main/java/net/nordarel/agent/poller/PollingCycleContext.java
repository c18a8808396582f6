/*
 * Holds the state of one polling cycle. Its identity and timing are copied from the StartToPoll
 * request, and it records the topic that responses go to. It also keeps counters that are updated
 * while the cycle runs. The counters are LongAdder instances, so several threads can increment
 * them without locking, and the int getters sum them at read time.
 */
package net.nordarel.agent.poller;

import java.util.concurrent.atomic.LongAdder;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.requests.StartToPoll;

public class PollingCycleContext {
    private final int cycleNumber;
    private final long cycleTimestamp;
    private final String uuid;
    private final String region;
    private final String responseTopic;
    private final long cycleStartTimeMsLocal;
    /**
     * Stays 0 until setCycleEndTimeMs is called; unlike the counters, it is a plain field with no
     * atomic or volatile access.
     */
    private long cycleEndTimeMs = 0;
    private final long pollingIntervalMs;

    /**
     * The public getters return these adders themselves, so callers increment and read them
     * directly.
     */
    private final LongAdder socNumber = new LongAdder();
    private final LongAdder eocNumber = new LongAdder();

    private final LongAdder queriesSent = new LongAdder();
    private final LongAdder responsesReceived = new LongAdder();
    private final LongAdder responseMessagesSent = new LongAdder();

    private final LongAdder upToDateRequestsCount = new LongAdder();

    PollingCycleContext(String areaName, String uuid, String region, StartToPoll startToPoll) {
        this.uuid = uuid;
        this.region = region;
        this.cycleNumber = startToPoll.getCycleNumber();
        this.cycleTimestamp = startToPoll.getCycleTimeStamp();
        this.pollingIntervalMs = startToPoll.getPollingIntervalMs();
        // Read from the local clock when the context is built, separately from the cycle timestamp
        // carried in the request.
        this.cycleStartTimeMsLocal = System.currentTimeMillis();
        // The region is substituted into the name first; for example, region "eu" gives
        // "agent-response.eu", which is then passed to Utils.topic together with the area name and
        // region.
        this.responseTopic = Utils.topic(areaName, "agent-response.{region}".replace("{region}", region), region);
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

    public String getRegion() {
        return region;
    }

    String getResponseTopic() {
        return responseTopic;
    }

    void incrQueriesSent() {
        queriesSent.increment();
    }

    public void incrResponsesReceived() {
        responsesReceived.increment();
    }

    public void incrResponseMessagesSent() {
        responseMessagesSent.increment();
    }

    int getQueriesSent() {
        // Sums the adder at the time of the call, so increments made concurrently may not be
        // counted, and a sum beyond int range is narrowed by intValue.
        return queriesSent.intValue();
    }

    int getResponsesReceived() {
        return responsesReceived.intValue();
    }

    public LongAdder getSocNumber() {
        return socNumber;
    }

    public LongAdder getEocNumber() {
        return eocNumber;
    }

    public long getCycleStartTimeMsLocal() {
        return cycleStartTimeMsLocal;
    }

    long getCycleEndTimeMs() {
        // Returns 0 if the end time has not been set yet.
        return cycleEndTimeMs;
    }

    void setCycleEndTimeMs(long cycleEndTimeMs) {
        this.cycleEndTimeMs = cycleEndTimeMs;
    }

    LongAdder getUpToDateRequestsCount() {
        return upToDateRequestsCount;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }
}
