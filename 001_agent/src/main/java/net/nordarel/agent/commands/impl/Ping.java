/*
 * Handles ping by running a new Pinger against the first argument on a background task and sending
 * one completed response with the pinger's result text and exit status. The status is OK whatever
 * the exit status is. An interruption or an empty argument list yields an error response instead.
 * From ExternalUtility it uses only the uuid, the logger and send, not externalCommand.
 */
package net.nordarel.agent.commands.impl;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.ping.Pinger;
import net.nordarel.agent.ping.PingerInterruptionException;
import net.nordarel.proto.Agent;

import org.jetbrains.annotations.NotNull;

public class Ping extends ExternalUtility {

    public Ping(String uuid, BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        super(uuid, responseConsumer);
    }

    @NotNull
    public CompletableFuture<Void> ping(Agent.Command q) {
        Agent.CommandResponse.Builder resp = Agent.CommandResponse.newBuilder();
        resp.setUUID(uuid);
        resp.setID(q.getID());

        Pinger pinger = new Pinger();

        if (q.getArgCount() > 0) {
            return CompletableFuture.runAsync(
                () -> {
                    try {
                        // Only the first argument is used; any further arguments are ignored.
                        int exitStatus = pinger.execute(q.getArg(0));
                        CmdResp.appendTextLineResponseTo(resp, pinger.getResult());
                        resp.setExitStatus(exitStatus);
                        // A non-zero exit status is reported in its own field, while the status
                        // stays OK.
                        resp.setStatus(Agent.CommandResponse.Status.OK);
                        send(resp, System.nanoTime());
                    } catch (PingerInterruptionException e) {
                        // An interruption is reported as a completed error response, so the
                        // returned future still completes normally.
                        send(CmdResp.errorResponse(uuid, q.getID(), "Pinger error: " + e), System.nanoTime());
                    }
                });
        } else
            return CompletableFuture.runAsync(
                () -> send(CmdResp.errorResponse(uuid, q.getID(), "Pinger error: argument list can not be empty"), System.nanoTime()));
    }
}
