package net.nordarel.agent.poller;

import javax.annotation.Nullable;

import net.nordarel.proto.Agent;

/**
 * Bulk request client-side storage for agents.
 */
public interface BulkRequestStorage {

    /**
     * Null when nothing is stored for the device.
     */
    @Nullable
    Agent.BulkRequest get(int devId);

    void put(int devId, Agent.BulkRequest br);

    int size();
}
