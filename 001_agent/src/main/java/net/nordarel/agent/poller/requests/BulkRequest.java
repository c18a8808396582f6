/*
 * Holds one device's polling request: per-device settings such as address, credentials name,
 * retries, timeout and max repetitions, plus a concurrent deque of ReqBlock entries, each mapping
 * handles to triplets. Jackson can bind it from JSON and skips unknown properties, while toPB
 * turns it into an Agent.BulkRequest protobuf and hands each block to ReqBlock.toPB. Lookups by
 * handle or triplet scan the blocks in deque order. The copy constructor and copyFrom copy the
 * scalar fields, but the deque itself is shared, not duplicated.
 */
package net.nordarel.agent.poller.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Deque;
import java.util.Objects;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.stream.Collectors;

import net.nordarel.proto.Agent;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("WeakerAccess")
@JsonIgnoreProperties(ignoreUnknown = true)
public class BulkRequest implements Serializable {

    /**
     * A fixed serialVersionUID keeps Java-serialized instances readable as long as this value
     * stays the same.
     */
    private static final long serialVersionUID = 42L;
    public static final String TYPE_ICMP = "icmp";
    public static final String TYPE_SNMP = "snmp";
    public static final String TYPE_UPDATED_AT = "updated_at";

    private long id;
    private int cycleNumber;
    private long cycleTimeStamp;
    private int devId;
    private String address;
    private String accessCredentialsName;
    private int retries;
    private int timeoutMs;
    private int maxRepetitions;
    private long updatedAt;
    private int size;
    /**
     * Starts as an empty ConcurrentLinkedDeque, so a default-constructed request has no blocks
     * rather than a null deque; setRequests can replace it with any Deque.
     */
    private Deque<ReqBlock> requests = new ConcurrentLinkedDeque<>();

    /**
     * The no-argument constructor lets Jackson create the object before it fills the fields
     * through the setters.
     */
    public BulkRequest() {

    }

    /**
     * Scalars come from copyFrom, then the same deque object is assigned, so blocks added or
     * removed through either request show up in both.
     */
    public BulkRequest(BulkRequest old) {
        this.copyFrom(old);
        this.requests = old.requests;
    }

    /**
     * cycleNumber and cycleTimeStamp are not part of the protobuf message and are dropped here.
     * The address and credentials name are set only when non-null, because protobuf builders
     * reject null strings.
     */
    public Agent.BulkRequest toPB() {
        Agent.BulkRequest.Builder b = Agent.BulkRequest.newBuilder()
                .setID(this.id).setDeviceID(devId)
                .setRetries(retries).setTimeoutMs(timeoutMs)
                .setMaxRepetitions(maxRepetitions).setUpdatedAt(updatedAt).setSize(size);

        // A null deque, possible after setRequests(null), yields a message with no request entries
        // instead of failing.
        if (requests != null)
            b.addAllRequest(requests.stream().map(ReqBlock::toPB).collect(Collectors.toList()));

        if (address != null)
            b.setAddress(address);
        if (accessCredentialsName != null)
            b.setAccessCredentialsName(accessCredentialsName);
        return b.build();
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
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

    public String getAccessCredentialsName() {
        return accessCredentialsName;
    }

    public void setAccessCredentialsName(String accessCredentialsName) {
        this.accessCredentialsName = accessCredentialsName;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMaxRepetitions() {
        return maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(long updatedAt) {
        this.updatedAt = updatedAt;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public Deque<ReqBlock> getRequests() {
        return requests;
    }

    public void setRequests(Deque<ReqBlock> requests) {
        this.requests = requests;
    }

    /**
     * Copies every scalar field but leaves requests alone, so the target keeps whatever deque it
     * already had.
     */
    public void copyFrom(BulkRequest br) {
        this.id = br.id;
        this.cycleNumber = br.cycleNumber;
        this.cycleTimeStamp = br.cycleTimeStamp;
        this.devId = br.devId;
        this.address = br.address;
        this.accessCredentialsName = br.accessCredentialsName;
        this.retries = br.retries;
        this.timeoutMs = br.timeoutMs;
        this.maxRepetitions = br.maxRepetitions;
        this.updatedAt = br.updatedAt;
        this.size = br.size;
    }

    /**
     * Looks for a {@code handle} in all the ReqBlocks and return a corresponding <code>triplet</code>. If not found, <code>null</code> is
     * returned.
     *
     * @param handle Handle with which to search
     * @return Found triplet or null
     */
    @Nullable
    public String findTriplet(String handle) {
        // Takes the first block, in deque order, whose handles map gives a non-null value. For
        // example, with blocks {h1=t1} and {h2=t2}, findTriplet("h2") maps the first block to
        // null, filters it out and returns t2. A handle mapped to null is treated as absent.
        return requests.stream().map(ReqBlock::getHandles).map(handles -> handles.get(handle)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        return "BulkRequest{" +
                "id=" + id +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimeStamp=" + cycleTimeStamp +
                ", devId=" + devId +
                ", address='" + address + '\'' +
                ", accessCredentialsName='" + accessCredentialsName + '\'' +
                ", retries=" + retries +
                ", timeoutMs=" + timeoutMs +
                ", maxRepetitions=" + maxRepetitions +
                ", updatedAt=" + updatedAt +
                ", size=" + size +
                ", requests=" + requests +
                '}';
    }

    /**
     * Same fields as toString minus retries, timeout and max repetitions, and it prints the block
     * count instead of every block; essential currently builds an identical string.
     */
    public String brief() {
        return "BulkRequest{" +
                "id=" + id +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimeStamp=" + cycleTimeStamp +
                ", devId=" + devId +
                ", address='" + address + '\'' +
                ", accessCredentialsName='" + accessCredentialsName + '\'' +
                ", updatedAt=" + updatedAt +
                ", size=" + size +
                ", requests=" + requests.size() +
                '}';
    }

    public String essential() {
        return "BulkRequest{" +
                "id=" + id +
                ", cycleNumber=" + cycleNumber +
                ", cycleTimeStamp=" + cycleTimeStamp +
                ", devId=" + devId +
                ", address='" + address + '\'' +
                ", accessCredentialsName='" + accessCredentialsName + '\'' +
                ", updatedAt=" + updatedAt +
                ", size=" + size +
                ", requests=" + requests.size() +
                '}';
    }

    /**
     * Matches on handle map keys; each block's handles map must be non-null.
     */
    public boolean hasHandle(String handle) {
        return this.requests.stream().anyMatch(rb->rb.getHandles().containsKey(handle));
    }

    /**
     * Matches on handle map values, which are the triplets that findTriplet returns; containsValue
     * scans each map linearly.
     */
    public boolean hasTriplet(String triplet) {
        return this.requests.stream().anyMatch(rb->rb.getHandles().containsValue(triplet));
    }
}
