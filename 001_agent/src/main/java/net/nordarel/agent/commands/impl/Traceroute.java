/*
 * Runs a traceroute by passing the command to externalCommand unchanged, using the command's own
 * name as the program path, with no agent-name check.
 */
package net.nordarel.agent.commands.impl;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.nordarel.proto.Agent;

import org.jetbrains.annotations.NotNull;

public class Traceroute extends ExternalUtility {

    public Traceroute(String uuid,
                      BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        super(uuid, responseConsumer);
    }

    @NotNull
    public CompletableFuture<Void> traceroute(Agent.Command q) {
        String cmdPath = q.getCommand();
        return externalCommand(cmdPath, q);
    }
}
