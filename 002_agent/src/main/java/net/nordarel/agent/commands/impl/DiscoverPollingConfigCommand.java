/*
 * Handles the discover-snmp-access command. It passes the command's arguments to
 * DiscoverPollingConfig, serializes the map of the discovered PollingConfigStub to single-line
 * JSON and returns it as one text line with OK status.
 */
package net.nordarel.agent.commands.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigStub;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class DiscoverPollingConfigCommand {
    private final static ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private final Logger log;
    private final String uuid;
    private final DiscoverPollingConfig dpc;

    public DiscoverPollingConfigCommand(String uuid, DiscoverPollingConfig dpc) {
        this.uuid = uuid;
        this.dpc = dpc;
        this.log = LoggerFactory.getLogger(this.getClass().getName(), "snmp.log");
    }

    @NotNull
    public CmdResp execute(AgentCommand q) {
        List<String> args = q.getArgs();
        // An empty argument list returns an error response; otherwise the first argument is used
        // as the address.
        if (args.isEmpty()) {
            return CmdResp.errorResponse(uuid, q.getId(),
                    "DiscoverPollingConfigCommand:: argument list can not be empty");
        }
        String address = q.getArgs().get(0);
        PollingConfigStub stub;
        if (!q.getArgs().isEmpty()) {
            stub = dpc.discoverPollingConfig(address, q.getArgs());
        } else {
            stub = dpc.discoverPollingConfig(address);
        }
        CmdResp resp = new CmdResp(uuid, q.getId());
        try {
            // A null stub is replaced by an empty PollingConfigStub, so a JSON object is always
            // attempted. If serialization fails, the error is only logged and the response still
            // returns OK with no text line.
            resp.appendTextLineResponse(
                    mapper.writeValueAsString((stub != null ?stub : new PollingConfigStub()).toMap()));
        } catch (JsonProcessingException e) {
            log.error("", e);
        }
        resp.setStatus(CmdResp.STATUS.OK);
        return resp;
    }
}
