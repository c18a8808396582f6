/*
 * Runs fping through externalCommand, reading the executable path from monitor.fpingPath in the
 * configuration on every call. If that key is absent, the path stays empty and the reply is an
 * error.
 */
package net.nordarel.agent.commands.impl;

import com.typesafe.config.Config;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.nordarel.proto.Agent;

import org.jetbrains.annotations.NotNull;

public class FPing extends ExternalUtility {

    private final Supplier<Config> configSupplier;

    public FPing(String uuid, Supplier<Config> configSupplier,
            BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        super(uuid, responseConsumer);
        this.configSupplier = configSupplier;
    }

    @NotNull
    public CompletableFuture<Void> fping(Agent.Command q) {
        String cmdPath = "";

        Config config = configSupplier.get();
        if (config.hasPath("monitor.fpingPath")) {
            cmdPath = config.getString("monitor.fpingPath");
        }

        // Moves the first argument to the end, so args [a, b, c] become [b, c, a]. An empty
        // argument list throws here, before any process starts.
        Agent.Command qb = q.toBuilder()
                .clearArg()
                .addAllArg(q.getArgList().subList(1, q.getArgCount()))
                .addArg(q.getArg(0))
                .build();

        return externalCommand(cmdPath, qb);
    }
}
