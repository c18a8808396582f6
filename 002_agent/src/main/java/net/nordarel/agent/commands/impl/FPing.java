/*
 * Runs fping from the path in the monitor.fpingPath config entry, reloading the configuration on
 * every call. When the entry is missing, the path stays empty and externalCommand reports the
 * error. The first argument, the address, is moved to the end before the program runs.
 */
package net.nordarel.agent.commands.impl;

import com.typesafe.config.Config;

import java.io.Serializable;
import java.util.List;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.config.ConfigManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.jetbrains.annotations.NotNull;

public class FPing extends ExternalUtility {

    public FPing(String uuid, String rTopic, KafkaProducer<Long, Serializable> producer) {
        super(uuid, rTopic, producer);
    }

    @NotNull
    public CmdResp fping(AgentCommand q) {
        String cmdPath = "";
        Config config = ConfigManager.load();
        if (config.hasPath("monitor.fpingPath")) {
            cmdPath = config.getString("monitor.fpingPath");
        }
        List<String> args = q.getArgs();
        if (args.isEmpty()) {
            return CmdResp.errorResponse(uuid, q.getId(), "FPing error: argument list can not be empty");
        }
        // Example: the arguments [host, -c, 3] become [-c, 3, host]. The list returned by getArgs
        // is modified in place, so it must be mutable.
        String addr = args.remove(0);
        args.add(addr);
        q.setArgs(args);
        return externalCommand(cmdPath, q);
    }
}
