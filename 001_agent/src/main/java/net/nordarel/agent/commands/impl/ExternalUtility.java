/*
 * Serves as the base for commands that reply through a consumer taking a key and a response
 * builder, and it runs external executables for them. externalCommand runs the given executable
 * with the command's arguments joined by spaces. It sends each output line as its own incomplete
 * OK response, then sends a final completed response whose status follows the exit value. All
 * responses of one run share a key taken from System.nanoTime() when the run starts. An empty
 * executable path produces a single completed ERROR response, and nothing is run.
 */
package net.nordarel.agent.commands.impl;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.process_runner.ExternalProcessRunner;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExternalUtility {

    protected final Logger log;
    protected final String uuid;

    /**
     * Receives the key and response for each message; RemoteCommandExecutor passes its
     * sendResponse here.
     */
    private final BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer;

    ExternalUtility(String uuid, BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        this.uuid = uuid;
        this.responseConsumer = responseConsumer;
        log = LoggerFactory.getLogger(getClass().getName(), "commands.log");
    }

    @NotNull
    CompletableFuture<Void> externalCommand(String cmdPath, Agent.Command q) {
        Agent.CommandResponse.Builder resp = Agent.CommandResponse.newBuilder();
        resp.setUUID(uuid);
        resp.setID(q.getID());

        if (cmdPath.isEmpty()) {
            resp.setStatus(Agent.CommandResponse.Status.ERROR);
            resp.setError(
                "Path to " + q.getCommand() + " executable is not set in the agent configuration file");
            resp.setCompleted(true);
            return CompletableFuture.runAsync(() -> send(resp, System.nanoTime()));
        }

        String cmdArgs = String.join(" ", q.getArgList());
        log.info("Execute external command: '" + cmdPath + " " + cmdArgs + "'");
        final long key = System.nanoTime();

        ExternalProcessRunner runner = new ExternalProcessRunner(cmdPath, cmdArgs);

        // Each line of the runner's result is sent in order before the final response is built
        // from the exit value.
        return runner.run()
            .thenAccept(lines -> lines.forEach(line -> sendLine(q.getID(), key, line)))
            .thenApply(v -> {
                int ev = runner.exitValue();
                log.info("External command " + cmdPath + " " + cmdArgs + " completed with status " + ev);
                resp.setExitStatus(ev);
                // An exit value of 0 gives OK; any other value, such as 2, gives ERROR with exit
                // status 2.
                resp.setStatus(ev == 0 ? Agent.CommandResponse.Status.OK : Agent.CommandResponse.Status.ERROR);
                return resp;
            }).exceptionally(ex -> {
                log.error(ex);
                resp.setStatus(Agent.CommandResponse.Status.ERROR);
                resp.setExitStatus(-1);
                resp.setError("Error trying to run external process: " + ex);
                return resp;
            }).thenAccept(r -> send(r, key));
    }

    // NOTE: message will be send multiple times with same key
    private void sendLine(long id, long key, String line) {
        // Each line gets a new builder marked not completed, so receivers can tell it apart from
        // the final response.
        Agent.CommandResponse.Builder resp = Agent.CommandResponse.newBuilder();
        resp.setUUID(uuid);
        resp.setID(id);
        resp.setExitStatus(0);
        CmdResp.appendTextLineResponseTo(resp, line);
        resp.setStatus(Agent.CommandResponse.Status.OK);
        resp.setCompleted(false);

        // Line responses are logged only when the debug level is above 1.
        if (Utils.getDebugLevel() > 1) {
            log.info(resp);
        }

        responseConsumer.accept(key, resp);
    }

    /**
     * Marks the response completed, so anything sent through this method is treated as final;
     * subclasses use it for their single reply.
     */
    protected void send(Agent.CommandResponse.Builder response, long key) {
        log.info(response);
        response.setCompleted(true);
        responseConsumer.accept(key, response);
    }

}
