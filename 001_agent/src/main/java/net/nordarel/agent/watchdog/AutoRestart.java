package net.nordarel.agent.watchdog;

import com.threerings.getdown.util.LaunchUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import net.nordarel.agent.Main;
import net.nordarel.agent.common.BuildProperties;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Implements self-restart by relaunching getdown
 */
public class AutoRestart implements Consumer<String> {

    private static final Logger log = LoggerFactory.getLogger(AutoRestart.class.getName(), "agent.log");

    /**
     * Set on every call to accept, even when no relaunch follows. Nothing in this class clears it.
     */
    protected final AtomicBoolean attemptingRestart = new AtomicBoolean(false);
    private final boolean restartToUnhealthy;

    /**
     * @param restartToUnhealthy if true, only enter the unhealthy state without relaunching
     */
    public AutoRestart(boolean restartToUnhealthy) {
        this.restartToUnhealthy = restartToUnhealthy;
    }

    /**
     * Triggers accept only when the gap since the last Kafka message is strictly longer than the
     * duration. Example: 5 min allowed, last message 5 min 1 s ago, so a restart is attempted.
     */
    public void checkTooQuiet(TopicListener topicListener, Duration duration) {
        Instant now = Instant.now();
        Instant lastMessageReceivedTime = topicListener.getLastMessageTime();
        if (Duration.between(lastMessageReceivedTime, now).compareTo(duration) > 0) {
            Utils.dualLogErr(LoggerFactory.getLogger(getClass().getName(), "watchdog.log"),"!!!! We have not received any messages through Kafka topic in " + duration + "; restarting");
            this.accept("No Kafka messages received in " + duration);
        }
    }

    /**
     * Reports why the Agent is not healthy and attempts a restart
     */
    @Override
    public void accept(String why) {
        // send to log
        String explanation= "AGENT: Entering unhealthy state: " + why;
        log.error(explanation);
        // send to stderr
        System.err.println(explanation);
        // set restart flag
        attemptingRestart.set(true);
        // In this mode only the flag is set, and the process keeps running.
        if (restartToUnhealthy)
            return;
        // self-upgrade needs VAR_DIR
        if (System.getProperty("VAR_DIR") == null) {
            log.error("VAR_DIR is unset, so cannot attempt upgrade. Exiting.");
            System.exit(0);
        }
        // run getdown to upgrade version
        String getDownJar = "getdown-" + BuildProperties.getDownVersion() + ".jar";
        try {
            // Exits only after getdown was launched. Otherwise the process keeps running with the
            // restart flag still set.
            if (updateVersionAndRelaunch(new File(System.getProperty("VAR_DIR")), getDownJar, "1")) {
                System.exit(0);
            }
        } catch (IOException e) {
            log.error("while attempting upgrade/restart: ", e);
        }
    }

    /**
     * Writes the target version to version.txt in the app directory and launches getdown.
     *
     * @return true if getdown was launched
     */
    private boolean updateVersionAndRelaunch(
            File appdir, String getdownJarName, String newVersion) throws IOException
    {
        Logger log = LoggerFactory.getLogger(AutoRestart.class.getName(), "agent.log");

        // write the target version number to the appdir
        File vfile = new File(appdir, "version.txt");
        // Overwrites version.txt with the new version. The stream is closed before getdown starts.
        try (PrintStream ps = new PrintStream(new FileOutputStream(vfile))) {
            ps.println(newVersion);
        }
        // run getdown
        File pro = new File(appdir, getdownJarName);

        // Launch only if the getdown jar exists in appdir and LaunchUtil reports that children
        // need no monitoring. Otherwise return false.
        if (!LaunchUtil.mustMonitorChildren() && pro.exists()) {
            String[] args = {
                    LaunchUtil.getJVMPath(appdir),
                    "-Dsilent=launch",
                    "-Ddirect",
                    "-Djava.awt.headless=true",
                    "-Djavax.accessibility.assistive_technologies=,",
                    "-jar", pro.toString(), appdir.getPath()
            };
            log.info("Running " + String.join("\n ", args));

            try {
                Main.releasePidLock();
                // Starts getdown without waiting for it. The caller then exits.
                Runtime.getRuntime().exec(args, null);
                return true;
            } catch (IOException ioe) {
                log.warn("Failed to run getdown", ioe);
                return false;
            }
        }
        return false;
    }

    /**
     * @return true if we initiated restart attempt and such attempt is in progress
     */
    public boolean restarting() {
        return attemptingRestart.get();
    }

}
