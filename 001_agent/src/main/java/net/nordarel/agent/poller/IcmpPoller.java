/*
 * Pings an address asynchronously after setFpingArgs sets the arguments, returning fping
 * statistics in a future.
 */
package net.nordarel.agent.poller;

import java.util.concurrent.CompletableFuture;

import net.nordarel.agent.fping.FPingStats;

public interface IcmpPoller
{
    void setFpingArgs(String fpingArgs);

    CompletableFuture<FPingStats> ping(String address);
}
