/*
 * Collects single-key lookups into batches and completes each caller's CompletableFuture when its
 * batch is processed. map enqueues a job stamped with its enqueue time and checks readiness at
 * once; after start, a one-thread scheduler repeats the same check every maxWait. A batch of up to
 * maxCargo jobs is drained when the queue holds at least maxCargo jobs or its oldest job has
 * waited longer than maxWait. mapBatch must complete every job's future, and the default fails
 * them all. start must precede shutdown, which cancels the ticker and stops its executor.
 */
package net.nordarel.agent.poller;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BatchAsynchronousMapper<K, V> {

    private ScheduledExecutorService tickerService;
    private ScheduledFuture<?> ticker;
    private final Duration maxWait;
    private final int maxCargo;
    private final AtomicInteger batchCount = new AtomicInteger();
    private final AtomicInteger inCount = new AtomicInteger();
    private final AtomicInteger outCount = new AtomicInteger();

    static class Job<K, V> {
        final Instant enqueued;
        final K key;
        final CompletableFuture<V> future;

        Job(K key, CompletableFuture<V> future) {
            enqueued = Instant.now();
            this.key = key;
            this.future = future;
        }
    }

    private final BlockingDeque<Job<K, V>> workQueue = new LinkedBlockingDeque<>();

    BatchAsynchronousMapper(Duration maxWait, int maxCargo) {
        this.maxWait = maxWait;
        this.maxCargo = maxCargo;
    }


    public void start() {
        tickerService = Executors.newScheduledThreadPool(1);
        ticker = tickerService.scheduleAtFixedRate(
                this::checkReady,
                maxWait.toMillis(),
                maxWait.toMillis(),
                TimeUnit.MILLISECONDS);
    }


    public void shutdown() {
        ticker.cancel(true);
        tickerService.shutdown();
    }

    /**
     * Runs on whichever thread triggered the check, either a caller of map or the ticker thread.
     */
    protected void mapBatch(Collection<Job<K, V>> batch) {
        batch.forEach(j -> {
            j.future.completeExceptionally(new IllegalArgumentException("must override mapBatch"));
        });
    }

    private void checkReady() {
        Job<K, V> j;
        // The head of the deque is the oldest job, since map appends at the tail. With maxWait 100
        // ms, a lone job is flushed by the first tick that finds it more than 100 ms old, so it
        // can wait up to about two tick periods.
        if (workQueue.size() >= maxCargo || ((j = workQueue.peekFirst()) != null && j.enqueued.isBefore(Instant.now().minus(maxWait)))) {
            batch();
        }
    }

    private void batch() {
        List<Job<K, V>> w = new ArrayList<>();
        // drainTo takes jobs under the deque's lock, so concurrent checks from callers and the
        // ticker never hand the same job to two batches. With 25 queued and maxCargo 10, one check
        // takes 10 and leaves 15 for later checks.
        workQueue.drainTo(w, maxCargo);
        if (w.size() > 0) {
            batchCount.incrementAndGet();
            mapBatch(w);
            outCount.addAndGet(w.size());
        }
    }


    public CompletableFuture<V> map(K key) {
        Job<K, V> j = new Job<>(key, new CompletableFuture<>());
        inCount.getAndIncrement();
        workQueue.add(j);
        checkReady();
        return j.future;
    }

    int getBatchCount() {
        return batchCount.get();
    }

    public int getInCount() {
        return inCount.get();
    }

    public int getOutCount() {
        return outCount.get();
    }
}
