/*
 * Runs every registered check on one scheduler thread every 30 seconds, with the first round at
 * the moment start is called.
 */
package net.nordarel.agent.watchdog;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class WatchDog  {
    private final Logger log;
    /**
     * With a single thread, a slow round delays the next one instead of overlapping it.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    private final ArrayDeque<Runnable> checks = new ArrayDeque<>();

    public WatchDog() {
        log = LoggerFactory.getLogger(this.getClass().getName(), "watchdog.log");
    }

    public void start() {
        executor.scheduleAtFixedRate(this::check, 0, 30, TimeUnit.SECONDS);
    }

    public void stop() {
        executor.shutdownNow();
    }

    public void addCheck(Runnable check) {
        checks.add(check);
    }

    private void check() {
        for (Runnable check : checks) {
            // Each exception is caught and logged, so one failing check neither skips the others
            // nor stops the schedule, which scheduleAtFixedRate would do if the task threw.
            try { check.run(); } catch (Exception ex) { log.error("", ex); }
        }
    }
}
