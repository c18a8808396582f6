/*
 * Runs the external tail utility through externalCommand when the first argument names this agent
 * or "all", comparing the name exactly and "all" in any case. Commands for another agent complete
 * at once with no reply.
 */
package net.nordarel.agent.commands.impl;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.nordarel.agent.common.Utils;
import net.nordarel.proto.Agent;

public class TailFile extends ExternalUtility {
    public TailFile(String uuid, BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        super(uuid, responseConsumer);
    }

    public CompletableFuture<Void> execute(Agent.Command agentCommand) {
        List<String> args = agentCommand.getArgList();
        if (! args.isEmpty() && ! args.get(0).equalsIgnoreCase("all") && ! args.get(0).equals(Utils.getMyName()))
            return CompletableFuture.completedFuture(null);
        // The agent-name argument is dropped, e.g. args "all", "-n", "20", "app.log" run tail with
        // "-n", "20", "app.log".
        return externalCommand("tail", agentCommand.toBuilder().clearArg().addAllArg(agentCommand.getArgList().subList(1, agentCommand.getArgCount())).build());
    }
}
