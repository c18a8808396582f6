/*
 * Writes one info line under a caller's prefix, with the JVM's max, total, free and used heap in
 * whole megabytes and its live thread count.
 */
package net.nordarel.agent.watchdog;

import java.lang.management.ManagementFactory;

import org.apache.log4j.Logger;

/**
 * Logs the JVM's memory and thread figures.
 */
public class ResourceTracker {
    private static final long MB = 1024 * 1024;
    private final Logger log;

    public ResourceTracker(Logger log) {
        this.log = log;
    }

    public void report(String prefix) {
        Runtime rt = Runtime.getRuntime();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        // Integer division truncates, so 1.9 MB prints as 1MB; used is total minus free, the
        // occupied part of the current heap.
        log.info(prefix + "max=" + rt.maxMemory() / MB + "MB total=" + total / MB + "MB free=" + free / MB
                + "MB used=" + (total - free) / MB + "MB threads=" + ManagementFactory.getThreadMXBean().getThreadCount());
    }
}
