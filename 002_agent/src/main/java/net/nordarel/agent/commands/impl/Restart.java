/*
 * Handles the restart command. It schedules the JVM to exit with status 123 after 5000 ms on a
 * daemon timer and immediately returns an OK response announcing the restart. The delay lets this
 * method return and the response be handed to the sender before the process ends.
 */
package net.nordarel.agent.commands.impl;

import java.io.Serializable;
import java.util.Timer;
import java.util.TimerTask;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.jetbrains.annotations.NotNull;

public class Restart extends ExternalUtility {

    public Restart(String uuid, String rTopic, KafkaProducer<Long, Serializable> producer) {
        super(uuid, rTopic, producer);
    }

    @NotNull
    public CmdResp execute(AgentCommand q) {
        long now = System.currentTimeMillis();
        // The daemon flag keeps the timer thread from holding the JVM open.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // now is captured when the command is received, so the log shows the receipt time,
                // not the exit time.
                log.warn("!!!! Agent terminates because of the command RESTART received on " + now);
                System.exit(123);
            }
        }, 5000);
        String msg = "Agent " + Utils.getMyName() + ": The agent will restart in 5s";
        log.warn("!!!! Received command RESTART, " + msg);
        CmdResp resp = new CmdResp(uuid, q.getId());
        resp.appendTextLineResponse(msg);
        resp.setExitStatus(0);
        resp.setStatus(CmdResp.STATUS.OK);
        return resp;
    }
}
