/*
 * Handles the discover-snmp-access command by running polling-configuration discovery for an
 * address on a background task and sending one completed response that holds the result as a JSON
 * text line. The arguments are an optional target ("all" or this agent's name), then the address,
 * then any extra arguments, which are passed on to discovery. With no extra arguments, the
 * single-argument form of discovery is used. An empty argument list produces an error response
 * instead.
 */
package net.nordarel.agent.commands.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DiscoverPollingConfigCommand {

    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    private final Logger log;
    private final String uuid;
    private final DiscoverPollingConfig dpc;
    private final Consumer<Agent.CommandResponse.Builder> send;

    public DiscoverPollingConfigCommand(String uuid, DiscoverPollingConfig dpc, Consumer<Agent.CommandResponse.Builder> send) {
        this.uuid = uuid;
        this.dpc = dpc;
        this.send = send;
        log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    @NotNull
    public CompletableFuture<Void> execute(Agent.Command q) {
        if(q.getArgCount() == 0) {
            return CompletableFuture.runAsync(() -> send.accept(CmdResp.errorResponse(uuid, q.getID(),
                "DiscoverPollingConfigCommand:: argument list can not be empty")));
        }

        return CompletableFuture.runAsync(
            () -> {
                int argIndex = 0;
                // For example, args ["all","a","x"] give address "a" and extra ["x"], while ["a"]
                // gives address "a" and no extras. ["all"] alone makes getArg(1) throw inside the
                // task, which fails the returned future.
                if (q.getArg(0).equals("all") || q.getArg(0).equals(Utils.getMyName())) {
                    argIndex++;
                }
                String address = q.getArg(argIndex);
                List<String> remainingArgs = q.getArgList().subList(argIndex + 1, q.getArgCount());
                PollingConfigStub stub = remainingArgs.size() > 0 ?
                    dpc.discoverPollingConfig(address, remainingArgs) :
                    dpc.discoverPollingConfig(address);
                Agent.CommandResponse.Builder resp = Agent.CommandResponse.newBuilder();
                resp.setUUID(uuid);
                resp.setID(q.getID());

                try {
                    // A null discovery result is replaced by an empty stub, so a JSON line is
                    // still produced.
                    stub = Objects.nonNull(stub) ? stub : new PollingConfigStub();
                    CmdResp.appendTextLineResponseTo(resp, mapper.writeValueAsString(stub.toMap()));
                } catch (JsonProcessingException e) {
                    log.error("", e);
                }

                resp.setStatus(Agent.CommandResponse.Status.OK);
                resp.setCompleted(true);

                send.accept(resp);
            });
    }
}
