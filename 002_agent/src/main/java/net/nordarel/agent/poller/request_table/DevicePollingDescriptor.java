/*
 * Holds the per-device settings of a deprecated bulk polling request in a mutable bean. The
 * two-argument constructor copies the target and SNMP settings from a BulkRequest, takes the
 * interval from the caller, and derives block and handle counts from the request's blocks. The
 * no-argument constructor leaves every field zero or null for the setters to fill.
 */
package net.nordarel.agent.poller.request_table;

import java.util.Map;

import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;

@Deprecated
public class DevicePollingDescriptor {

    private int devId;

    private String address;

    private String accessCredentialsName;

    private int retries;

    private int timeoutMs;

    private int maxRepetitions;

    private long pollingIntervalMs;

    /**
     * Both counts are snapshots taken at construction and do not follow later changes to the
     * request's block list.
     */
    private int numBlocks;
    private int numHandles;

    public DevicePollingDescriptor() {}

    /**
     * pollingIntervalMs comes from the caller rather than from the request, so one request can be
     * described with different intervals.
     */
    public DevicePollingDescriptor(BulkRequest request, long pollingIntervalMs) {
        this.devId = request.getDevId();
        this.address = request.getAddress();
        this.accessCredentialsName = request.getAccessCredentialsName();
        this.retries = request.getRetries();
        this.timeoutMs = request.getTimeoutMs();
        this.maxRepetitions = request.getMaxRepetitions();
        this.pollingIntervalMs = pollingIntervalMs;
        this.numBlocks = request.getRequests().size();
        // Sums the handle map sizes over all blocks as a long and then narrows the total to int;
        // for example, blocks holding 3 and 5 handles give numBlocks 2 and numHandles 8.
        this.numHandles = (int) request.getRequests().stream()
                .map(ReqBlock::getHandles)
                .map(Map::size)
                .mapToLong(Integer::longValue)
                .sum();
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

    public String getAccessCredentialsName() {
        return this.accessCredentialsName;
    }

    public void setAccessCredentialsName(String accessCredentialsName) {
        this.accessCredentialsName = accessCredentialsName;
    }

    public int getRetries() {
        return this.retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getTimeoutMs() {
        return this.timeoutMs;
    }

    public void setTimeoutMs(int timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public int getMaxRepetitions() {
        return this.maxRepetitions;
    }

    public void setMaxRepetitions(int maxRepetitions) {
        this.maxRepetitions = maxRepetitions;
    }

    public long getPollingIntervalMs() {
        return this.pollingIntervalMs;
    }

    public void setPollingIntervalMs(long pollingIntervalMs) {
        this.pollingIntervalMs = pollingIntervalMs;
    }

    public int getNumBlocks() {
        return this.numBlocks;
    }

    public void setNumBlocks(int numBlocks) {
        this.numBlocks = numBlocks;
    }

    public int getNumHandles() {
        return this.numHandles;
    }

    public void setNumHandles(int numHandles) {
        this.numHandles = numHandles;
    }
}
