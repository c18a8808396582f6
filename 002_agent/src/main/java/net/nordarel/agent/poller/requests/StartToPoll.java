/*
 * Carries the message that starts polling one device in one cycle: the cycle number and timestamp,
 * the device id and address, and the bulk request's update time and polling interval. It is a
 * plain serializable bean filled through setters.
 */
package net.nordarel.agent.poller.requests;

import java.io.Serializable;

public class StartToPoll implements Serializable {

    /**
     * A fixed value keeps serialized instances readable after recompiles, as long as the fields
     * stay compatible.
     */
    private static final long serialVersionUID = 42L;

    private int cycleNumber;
    private long cycleTimeStamp;

    private int devId;
    private String address;

    private long bulkRequestUpdatedAt;
    private long pollingIntervalMs;

    public int getCycleNumber() {
        return this.cycleNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public long getCycleTimeStamp() {
        return this.cycleTimeStamp;
    }

    public void setCycleTimeStamp(long cycleTimeStamp) {
        this.cycleTimeStamp = cycleTimeStamp;
    }

    public int getDevId() {
        return this.devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getAddress() {
        return this.address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getBulkRequestUpdatedAt() {
        return this.bulkRequestUpdatedAt;
    }

    public void setBulkRequestUpdatedAt(long bulkRequestUpdatedAt) {
        this.bulkRequestUpdatedAt = bulkRequestUpdatedAt;
    }

    public long getPollingIntervalMs() {
        return this.pollingIntervalMs;
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }

    @Override
    public String toString() {
        // Prints all six fields with the address in quotes, so a missing address shows as 'null'.
        return "StartToPoll{" +
                "cycleNumber=" + cycleNumber +
                ", cycleTimeStamp=" + cycleTimeStamp +
                ", devId=" + devId +
                ", address='" + address + '\'' +
                ", bulkRequestUpdatedAt=" + bulkRequestUpdatedAt +
                ", pollingIntervalMs=" + pollingIntervalMs +
                '}';
    }
}
