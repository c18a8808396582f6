/*
 * Base class for commands that run an external program. externalCommand launches the executable
 * with the command's arguments through ExternalProcessRunner and publishes each output line at
 * once as a partial, not-completed CmdResp on the response topic. When the program ends, it
 * returns a final response carrying the exit status and an OK or ERROR status. Subclasses resolve
 * the executable path and adjust the arguments first. RemoteCommandExecutor then marks the
 * returned response completed and sends it after the streamed lines.
 */
package net.nordarel.agent.commands.impl;

import java.io.Serializable;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentResponseSequenceNumberGenerator;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.process_runner.ExternalProcessRunner;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class ExternalUtility {
    protected final Logger log;
    protected final String uuid;
    private final String rTopic;
    private final KafkaProducer<Long, Serializable> producer;

    /**
     * Package-private, so only classes in this package can construct it; output goes to
     * commands.log.
     */
    ExternalUtility(String uuid, String rTopic, KafkaProducer<Long, Serializable> producer) {
        this.uuid = uuid;
        this.rTopic = rTopic;
        this.producer = producer;
        this.log = LoggerFactory.getLogger(this.getClass().getName(), "commands.log");
    }

    @NotNull
    CmdResp externalCommand(String cmdPath, AgentCommand q) {
        CmdResp resp = new CmdResp(uuid, q.getId());
        // An empty path means the executable is not configured; the method returns an ERROR
        // response without starting any process.
        if (cmdPath.isEmpty()) {
            resp.setStatus(CmdResp.STATUS.ERROR);
            resp.setError("Path to " + q.getCommand() + " executable is not set in the agent configuration file");
            return resp;
        }
        // The arguments are joined with single spaces into one string before being handed to the
        // runner.
        String cmdArgs = String.join(" ", q.getArgs());
        log.info("Execute external command: '" + cmdPath + " " + cmdArgs + "'");
        // Captured once per run, so every streamed line of this run shares the same record key.
        long key = System.nanoTime();
        ExternalProcessRunner runner = new ExternalProcessRunner(cmdPath, cmdArgs);
        runner.addListener((l) -> {
            sendLine(q.getId(), key, l);
            return null;
        });
        try {
            int exitCode = runner.run();
            resp.setExitStatus(exitCode);
            // Exit code 0 gives OK. Any other code gives ERROR with a message such as "fping
            // terminated with error exit status = 1".
            if (exitCode == 0) {
                resp.setStatus(CmdResp.STATUS.OK);
                log.info("External command '" + cmdPath + " " + cmdArgs + "' exited successfully with status="
                        + exitCode);
            } else {
                resp.setStatus(CmdResp.STATUS.ERROR);
                log.info("External command '" + cmdPath + " " + cmdArgs + "' exited with error status="
                        + exitCode);
                resp.setError(q.getCommand() + " terminated with error exit status = " + exitCode);
            }
        } catch (Exception e) {
            log.error("", e);
            resp.setStatus(CmdResp.STATUS.ERROR);
            String err = "Error trying to run external process: " + e;
            resp.setError(err);
            log.info(err);
        }
        return resp;

    }

    /**
     * Each output line travels as its own CmdResp with exit status 0, OK and completed=false, and
     * is logged only when the debug level is above 1. The per-id sequence number orders the lines,
     * and the final response takes the next number.
     */
    private void sendLine(long id, long key, String line) {
        CmdResp resp = new CmdResp(uuid, id);
        resp.setExitStatus(0);
        resp.appendTextLineResponse(line);
        resp.setStatus(CmdResp.STATUS.OK);
        resp.setCompleted(false);
        if (Utils.getDebugLevel() > 1) {
            log.info(resp);
        }
        resp.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(id));
        ProducerRecord<Long, Serializable> record = new ProducerRecord<>(rTopic, key, resp);
        producer.send(record, KafkaProducerFactory::onCompletion);
    }

}
