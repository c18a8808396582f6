/*
 * Completion handle for an SNMP query. The responding side fills the shared results map and then
 * calls setQueryCompleted(true), which wakes threads blocked in get or waitUntilCompleted. The
 * AtomicBoolean flag also serves as the wait monitor. Send and receive timestamps give the
 * round-trip time.
 */
package net.nordarel.agent.snmp.query;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpQueryFuture implements Future<Map<OID,Variable>>{
    private final AtomicBoolean queryCompleted = new AtomicBoolean();
    private final ConcurrentHashMap<OID,Variable> results = new ConcurrentHashMap<>();

    private long querySentTimeNanos = 0;
    private long responseReceivedTimeNanos = 0;

    public SnmpQueryFuture() {
        queryCompleted.set(false);
    }

    public ConcurrentHashMap<OID, Variable> getResults() {
        return results;
    }

    public void setQueryCompleted(boolean completed) {
        // Only a true value wakes waiters; passing false just resets the flag.
        synchronized (queryCompleted) {
            queryCompleted.set(completed);
            if (completed) {
                queryCompleted.notifyAll();
            }
        }
    }

    public void waitUntilCompleted(long time, TimeUnit unit) throws InterruptedException {
        long durationNanos = TimeUnit.NANOSECONDS.convert(time, unit);
        synchronized (queryCompleted) {
            long start = System.nanoTime();
            // The loop rechecks the flag and the elapsed time after every wake, so spurious
            // wakeups do no harm. Each wait lasts at most one second, so the deadline can be
            // overshot by up to a second. On timeout it returns without throwing.
            while (!queryCompleted.get() && System.nanoTime() - start < durationNanos) {
                queryCompleted.wait(1000);
            }
        }
    }
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Cancellation is never honoured, and isCancelled reports false to match.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return queryCompleted.get();
    }

    @Override
    public Map<OID, Variable> get() throws InterruptedException {
        // Waits at most 60 seconds, then returns the map whether or not the query finished, so the
        // map may be empty or partial.
        waitUntilCompleted(60, TimeUnit.SECONDS);
        return results;
    }

    @Override
    public Map<OID, Variable> get(long time, @NotNull TimeUnit timeUnit) throws InterruptedException {
        waitUntilCompleted(time, timeUnit);
        return results;
    }

    // record send and receive times to measure the query round trip
    public void recordQueryTime() {
        querySentTimeNanos = System.nanoTime();
    }
    public void recordResponseTime() {
        responseReceivedTimeNanos = System.nanoTime();
    }
    public long getRttNanos() {
        // The result is 0 until recordResponseTime runs. For example, a send at 1000 ns and a
        // receive at 5000 ns gives 4000.
        if (responseReceivedTimeNanos == 0) {
            return 0;
        }
        return responseReceivedTimeNanos - querySentTimeNanos;
    }
}
