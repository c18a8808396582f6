/*
 * Carries per-device polling statistics as a mutable JavaBean that Jackson can map to and from
 * JSON and that Java serialization can also write. Each property is a plain field with a getter
 * and setter. The setters check no ranges, so negative counters or timestamps are stored as given.
 * Property values are not tied together: the counters do not have to agree with each other.
 */
package net.nordarel.agent.poller.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

/**
 * Incoming JSON with extra properties is read without error, and any property missing from the
 * JSON keeps its field default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AgentDeviceStats implements Serializable {
    /**
     * A fixed serialVersionUID keeps previously serialized instances readable after compatible
     * field changes; changing this value makes them fail to deserialize.
     */
    private static final long serialVersionUID = 42L;

    private int cycleNumber;
    private long cycleTimestamp;
    /**
     * Stays null until set, unlike the numeric fields, so callers must handle a missing address.
     */
    private String address;
    /**
     * These explicit zeros equal Java's defaults, so an instance that has never been filled
     * reports zero for every metric.
     */
    private double lastSnmpRttMs = 0;
    private int responseCounter = 0;
    private int numQueries = 0;
    private long lastContactTimeMs = 0;
    private int timeoutCounter = 0;
    private long freeTimeMs = 0;

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public long getCycleTimestamp() {
        return cycleTimestamp;
    }

    public void setCycleTimestamp(long cycleTimestamp) {
        this.cycleTimestamp = cycleTimestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLastSnmpRttMs() {
        return lastSnmpRttMs;
    }

    public void setLastSnmpRttMs(double lastSnmpRttMs) {
        this.lastSnmpRttMs = lastSnmpRttMs;
    }

    public int getResponseCounter() {
        return responseCounter;
    }

    public void setResponseCounter(int responseCounter) {
        this.responseCounter = responseCounter;
    }

    public int getNumQueries() {
        return numQueries;
    }

    public void setNumQueries(int numQueries) {
        this.numQueries = numQueries;
    }

    public long getLastContactTimeMs() {
        return lastContactTimeMs;
    }

    public void setLastContactTimeMs(long lastContactTimeMs) {
        this.lastContactTimeMs = lastContactTimeMs;
    }

    public int getTimeoutCounter() {
        return timeoutCounter;
    }

    public void setTimeoutCounter(int timeoutCounter) {
        this.timeoutCounter = timeoutCounter;
    }

    public long getFreeTimeMs() {
        return freeTimeMs;
    }

    public void setFreeTimeMs(long freeTimeMs) {
        this.freeTimeMs = freeTimeMs;
    }
}
