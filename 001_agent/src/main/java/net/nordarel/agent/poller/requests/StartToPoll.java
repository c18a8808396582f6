/*
 * Carries the signal to start polling one device in a given cycle: the cycle number and timestamp,
 * the device id and address, the updatedAt value of the bulk request in use, and the polling
 * interval. toPB and fromPB map it to and from the Agent.StartToPoll protobuf message field by
 * field. The produceProtoBuf flag exists only on the Java side and never enters the protobuf form.
 */
package net.nordarel.agent.poller.requests;

import java.io.Serializable;

import net.nordarel.proto.Agent;

public class StartToPoll implements Serializable {
    private static final long serialVersionUID = 42L;

    private int cycleNumber;
    private long cycleTimeStamp;
    private int devId;
    private String address;
    /**
     * Shares its meaning with BulkRequest.updatedAt, so a receiver can compare the two values to
     * tell which version of the bulk request this cycle was planned with.
     */
    private long bulkRequestUpdatedAt;
    private long pollingIntervalMs;
    /**
     * Defaults to false and has no protobuf counterpart, so only setProduceProtoBuf can make it
     * true.
     */
    private boolean produceProtoBuf = false;

    /**
     * Every field is passed straight to the builder without null checks, so address must be
     * non-null here, because protobuf setters reject null.
     */
    public Agent.StartToPoll toPB() {
        return Agent.StartToPoll.newBuilder().
                setCycleNumber(cycleNumber).
                setCycleTimestamp(cycleTimeStamp).
                setDeviceID(devId).
                setAddress(address).
                setBulkRequestUpdatedAt(bulkRequestUpdatedAt).
                setPollingIntervalMs(pollingIntervalMs).
                build();
    }

    /**
     * Package-private, so only code in this package can rebuild an instance from the protobuf
     * form. produceProtoBuf is always reset to false, so a round trip through toPB and fromPB
     * turns a true flag into false.
     */
    static StartToPoll fromPB(Agent.StartToPoll nspt) {
        StartToPoll stp = new StartToPoll();
        stp.cycleNumber = nspt.getCycleNumber();
        stp.cycleTimeStamp = nspt.getCycleTimestamp();
        stp.devId = nspt.getDeviceID();
        stp.address = nspt.getAddress();
        stp.bulkRequestUpdatedAt = nspt.getBulkRequestUpdatedAt();
        stp.pollingIntervalMs = nspt.getPollingIntervalMs();
        stp.produceProtoBuf = false;
        return stp;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void setCycleNumber(int cycleNumber) {
        this.cycleNumber = cycleNumber;
    }

    public long getCycleTimeStamp() {
        return cycleTimeStamp;
    }

    public void setCycleTimeStamp(long cycleTimeStamp) {
        this.cycleTimeStamp = cycleTimeStamp;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public long getBulkRequestUpdatedAt() {
        return bulkRequestUpdatedAt;
    }

    public void setBulkRequestUpdatedAt(long bulkRequestUpdatedAt) {
        this.bulkRequestUpdatedAt = bulkRequestUpdatedAt;
    }

    public long getPollingIntervalMs() {
        return pollingIntervalMs;
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }

    public boolean isProduceProtoBuf() {
        return produceProtoBuf;
    }

    public void setProduceProtoBuf(boolean produceProtoBuf) {
        this.produceProtoBuf = produceProtoBuf;
    }

    /**
     * The output leaves out produceProtoBuf.
     */
    @Override
    public String toString() {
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
