/*
 * Hands out futures that fail with TimeoutException after a delay. All of them are scheduled on
 * one shared daemon thread, so pending timeouts do not keep the JVM running.
 */
package net.nordarel.agent.common;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Futures that fail with a TimeoutException after a delay; combine with applyToEither to bound a
 * wait.
 */
public class CompletableFutureTimeout {

    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "CompletableFutureTimeout");
        t.setDaemon(true);
        return t;
    });

    public static <T> CompletableFuture<T> timeoutAfter(long delay, TimeUnit unit) {
        CompletableFuture<T> result = new CompletableFuture<>();
        // If the future was already completed, completeExceptionally has no effect; the task still
        // runs at the deadline even when the other side of applyToEither won.
        scheduler.schedule(() -> result.completeExceptionally(new TimeoutException("timeout after " + delay + " " + unit)), delay, unit);
        return result;
    }
}
