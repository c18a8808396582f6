/*
 * Lazily created singleton that runs every registered check on one scheduler thread, first right
 * after start and then every 30 seconds. An exception from one check is logged, and the remaining
 * checks still run in that round. Checks run in the order they were added.
 */
package net.nordarel.agent.watchdog;

import java.util.ArrayDeque;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

public class WatchDog {

   private static WatchDog instance = null;
   
   private long lastUsed = 0L;
   
   private final Logger log;
   
   private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
   
   private final ArrayDeque<Runnable> checks = new ArrayDeque<>();
   
   private WatchDog() {
      log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
   }
   
   /**
    * The method is synchronized, so threads calling it at the same time still get a single
    * instance.
    */
   public static synchronized WatchDog getInstance() {
      if (instance == null)
         instance = new WatchDog();
      return instance;
   }
   
   public void start() {
      // With a fixed rate, a round that takes longer than 30 seconds delays the next one; rounds
      // never overlap.
      executor.scheduleAtFixedRate(this::check, 0, 30, TimeUnit.SECONDS);
   }
   
   public void stop() {
      // This interrupts a running round and cancels later ones, and the executor cannot be started
      // again afterwards.
      executor.shutdownNow();
   }
   
   public void addCheck(Runnable check) {
      checks.add(check);
   }
   
   private void check() {
      for (Runnable check : checks)
         try {
            check.run();
         } catch (Exception ex) {
            // Without this catch, an exception would cancel all future scheduled rounds.
            log.error("", ex);
         }
   }
}
