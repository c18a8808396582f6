/*
 * Runnable check that delegates to a ResourceTracker built on this class's watchdog logger, using
 * the prefix "mem: "; report can also be called directly with another prefix.
 */
package net.nordarel.agent.watchdog;

import net.nordarel.agent.logger.LoggerFactory;

import org.apache.log4j.Logger;

/**
 * Just display memory 
 */
public class MemoryMonitor implements Runnable {
   
   private final Logger log;
   
   private ResourceTracker tracker = null;

   public MemoryMonitor() {
      log = LoggerFactory.getLogger(getClass().getName(), "watchdog.log");
      tracker = new ResourceTracker(log);
   }
   
   @Override
   public void run() {
      report("mem: ");
   }

   public void report(String prefix) {
      tracker.report(prefix);
   }
   
}
