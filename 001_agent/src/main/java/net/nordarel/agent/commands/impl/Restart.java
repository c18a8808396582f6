/*
 * Handles restart by scheduling the restarter callback on a daemon timer to run 5 seconds later
 * and replying at once that the agent will restart. If a first argument is present, it must be
 * "all" in any case or exactly this agent's name; otherwise the command is ignored and no response
 * is sent. An atomic flag lets only the first accepted command on an instance schedule the
 * restart, and later ones get a WARNING reply.
 */
package net.nordarel.agent.commands.impl;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.proto.Agent;

import org.jetbrains.annotations.NotNull;

public class Restart extends ExternalUtility {

    /**
     * Never reset, so after the first accepted restart every later one on this instance gets the
     * WARNING reply.
     */
    private final AtomicBoolean restartScheduled = new AtomicBoolean(false);
    private final Consumer<String> restarter;

    public Restart(String uuid, Consumer<String> restarter,
            BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        super(uuid, responseConsumer);
        this.restarter = restarter;
    }

    @NotNull
    public CompletableFuture<Void> execute(Agent.Command q) {
        final long now = System.currentTimeMillis();

        List<String> args = q.getArgList();
        // An empty argument list means the command applies to this agent. "ALL" is accepted, but
        // the agent name must match exactly.
        if (!args.isEmpty() && !args.get(0).equalsIgnoreCase("all")
            && !args.get(0).equals(Utils.getMyName())) {
            // Returns an already completed future and sends nothing.
            return CompletableFuture.completedFuture(null);
        }

        // compareAndSet succeeds for exactly one caller even when several restart commands arrive
        // at once.
        if (restartScheduled.compareAndSet(false, true)) {
            (new Timer(true)).schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        // now is the time in epoch ms when the command was received, not when the
                        // task runs.
                        log.warn("!!!! Agent terminates because of the command RESTART received on " + now);
                        restarter.accept("RESTART command received");
                    }
                }, 5000);

            String msg = "Agent " + Utils.getMyName() + ": The agent will restart in 5s";

            log.warn("!!!! Received command RESTART, " + msg);

            Agent.CommandResponse.Builder resp = Agent.CommandResponse.newBuilder();
            resp.setUUID(uuid);
            resp.setID(q.getID());
            CmdResp.appendTextLineResponseTo(resp, msg);
            resp.setExitStatus(0);
            resp.setStatus(Agent.CommandResponse.Status.OK);
            return CompletableFuture.runAsync(() -> send(resp, System.nanoTime()));
        }

        Agent.CommandResponse.Builder resp = Agent.CommandResponse.newBuilder();
        resp.setUUID(uuid);
        resp.setID(q.getID());
        CmdResp.appendTextLineResponseTo(resp, "restart has already been scheduled");
        resp.setExitStatus(0);
        // A repeated restart is reported as WARNING with exit status 0, and it does not schedule a
        // second restart.
        resp.setStatus(Agent.CommandResponse.Status.WARNING);
        return CompletableFuture.runAsync(() -> send(resp, System.nanoTime()));
    }

}
