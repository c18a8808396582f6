/*
 * Handles ping in-process with Pinger instead of launching an external program. Only the first
 * argument is pinged, and the result text comes back as one line together with Pinger's exit
 * status. Of the base class, only uuid is used, so no lines are streamed.
 */
package net.nordarel.agent.commands.impl;

import java.io.Serializable;
import java.util.List;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.ping.Pinger;
import net.nordarel.agent.ping.PingerInterruptionException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.jetbrains.annotations.NotNull;

public class Ping extends ExternalUtility {
    public Ping(String uuid, String rTopic, KafkaProducer<Long, Serializable> producer) {
        super(uuid, rTopic, producer);
    }

    @NotNull
    public CmdResp ping(AgentCommand q) {
        CmdResp resp = new CmdResp(uuid, q.getId());
        Pinger pinger = new Pinger();
        try {
            List<String> args = q.getArgs();
            if (!args.isEmpty()) {
                int exitStatus = pinger.execute(args.get(0));
                resp.appendTextLineResponse(pinger.getResult());
                resp.setExitStatus(exitStatus);
                // The status is OK whenever Pinger returns, whatever the exit status; callers must
                // read exitStatus for the outcome of the ping itself.
                resp.setStatus(CmdResp.STATUS.OK);
            } else {
                return CmdResp.errorResponse(uuid, q.getId(), "Pinger error: argument list can not be empty");
            }
        } catch (PingerInterruptionException e) {
            return CmdResp.errorResponse(uuid, q.getId(), "Pinger error: " + e.toString());
        }
        return resp;
    }
}
