/*
 * Describes one block of a bulk request: a time offset in nanoseconds, a block number, a
 * comma-separated parameter string and a map from handle to triplet. BulkRequest keeps these in a
 * deque and converts each one through toPB. Blocks sort by time offset and can be classed as ICMP
 * or walk blocks from their handle keys and parameters.
 */
package net.nordarel.agent.poller.requests;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import net.nordarel.agent.common.Constants;
import net.nordarel.proto.Agent;

import org.jetbrains.annotations.NotNull;

@SuppressWarnings({"WeakerAccess", "unused"})
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReqBlock implements Comparable<ReqBlock>, Serializable {
    private static final long serialVersionUID = 42L;

    private long timeOffsetNs;
    private int blockNum;
    private String parameters;
    private Map<String, String> handles;

    // Entries whose triplet is null are skipped and a null parameters string leaves the field
    // unset, since protobuf builders reject null values.
    public Agent.Request toPB() {
        Agent.Request.Builder b = Agent.Request.newBuilder().setTimeOffsetNs(timeOffsetNs).setBlockNum(blockNum);
        if (handles != null) {
            handles.forEach((k, v)->{ if(v != null) b.putHandle(k, v); });
        }
        if (parameters != null)
            b.setParameters(parameters);
        return b.build();
    }

    public long getTimeOffsetNs() {
        return timeOffsetNs;
    }

    public void setTimeOffsetNs(long timeOffsetNs) {
        this.timeOffsetNs = timeOffsetNs;
    }

    public int getBlockNum() {
        return blockNum;
    }

    public void setBlockNum(int blockNum) {
        this.blockNum = blockNum;
    }

    public String getParameters() {
        return parameters;
    }

    public void setParameters(String parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getHandles() {
        return handles;
    }

    public void setHandles(Map<String, String> handles) {
        this.handles = handles;
    }

    // Only timeOffsetNs is compared, so two blocks with the same offset compare as 0 even when
    // equals is false because of blockNum or handles.
    @Override
    public int compareTo(@NotNull ReqBlock o) {
        return Long.compare(this.timeOffsetNs, o.timeOffsetNs);
    }

    // True when any handle key starts with the prefix in Constants.icmpOids; handles must be set
    // first.
    public boolean hasIcmp() {
        return handles.keySet().stream().anyMatch(oid->oid.startsWith(Constants.icmpOids));
    }

    public boolean isNotIcmp() {
        return !hasIcmp();
    }

    // Needs an exact comma-separated token: "walk,bulk" gives true, while "walking" or "walk "
    // with a trailing space gives false.
    public boolean isWalk() {
        return parameters != null && Arrays.asList(parameters.split(",")).contains("walk");
    }

    // Equality ignores parameters, so blocks that differ only in their parameter string are equal
    // and hash alike.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReqBlock reqBlock = (ReqBlock) o;
        return timeOffsetNs == reqBlock.timeOffsetNs &&
                blockNum == reqBlock.blockNum &&
                Objects.equals(handles, reqBlock.handles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(timeOffsetNs, blockNum, handles);
    }

    @Override
    public String toString() {
        return "ReqBlock{" +
                "blockNum=" + blockNum +
                ", timeOffsetNs=" + timeOffsetNs +
                ", parameters=" + parameters +
                ", handles=" + handles +
                '}';
    }
}
