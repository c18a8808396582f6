/*
 * Tracks one polling cycle by counting device polling tasks as they are submitted and as they
 * finish. The cycle's future completes once no task is pending and no task has been added for
 * longer than the grace period. That check runs after every finished task and also once a second
 * from a shared ticker scheduled by start; the ticker is cancelled when the future completes
 * either way. After completion, new tasks are refused and counted as arriving too late, while
 * shutdown fails the future instead. Atomic counters gather per-cycle SNMP and message statistics
 * for the owner's end-of-cycle report.
 */
package net.nordarel.agent.poller;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;

public class PollingCycle {

    /**
     * The logger name is taken from the current stack frame, which is this class's static
     * initializer.
     */
    private static final Logger log = LoggerFactory.getLogger(new Throwable().getStackTrace()[0].getClassName());
    /**
     * Shared by all cycles; three threads run the once-a-second completion checks of every started
     * cycle.
     */
    private static final ScheduledExecutorService tickerExecutor = Executors.newScheduledThreadPool(3,
            new ThreadFactoryBuilder().setNameFormat("ticker-executor-%d").build());
    private final Consumer<String> restartHook;
    private final Agent.StartToPoll startToPoll;
    private final AtomicInteger pendingTasks = new AtomicInteger();
    private final String responseTopic;
    /**
     * Starts at construction, so a started cycle that never receives a task completes once the
     * grace period has passed since it was created.
     */
    private Instant lastTaskSubmitted = Instant.now();
    private final CompletableFuture<PollingCycle> future = new CompletableFuture<>();
    private final long cycleStartTimeMsLocal;
    private final Runnable arrivedTooLateCounter;
    /**
     * Set by start; it stays 0 until then.
     */
    private long cycleEndTimeMs = 0L;

    private AtomicInteger queriesSent = new AtomicInteger(0);
    private AtomicInteger responsesReceived = new AtomicInteger(0);
    private AtomicInteger responseMessagesSent = new AtomicInteger(0);
    private AtomicInteger socCount = new AtomicInteger(0);
    private AtomicInteger eocCount = new AtomicInteger(0);

    private final Duration gracePeriod;


    PollingCycle(String areaName, String region, Consumer<String> restartHook, Agent.StartToPoll startToPoll,
                 Duration gracePeriod, Runnable arrivedTooLateCounter)
    {
        this.startToPoll = startToPoll;
        this.gracePeriod = gracePeriod;
        this.restartHook = restartHook;
        this.arrivedTooLateCounter = arrivedTooLateCounter;
        this.cycleStartTimeMsLocal = System.currentTimeMillis();
        // The region is substituted into the topic name and also passed to Utils.topic.
        this.responseTopic = Utils.topic(areaName, "agent-response.{region}".replace("{region}", region), region);
    }

    /**
     * Synchronized with checkDone, so the isDone test and the pending count increment cannot
     * interleave with completion; a task is either refused or counted before the cycle can
     * complete.
     */
    synchronized void addTask(int devId, String address, Runnable poller, Executor executor) {

        if (future.isDone()) {
            log.warn("Polling task dropped because cycle #" + startToPoll.getCycleNumber() + " is complete: dev #" + devId + " @ " + address);
            arrivedTooLateCounter.run();
            return;
        }

        // An unparsable address is logged and dropped. A parsable address that is zero, loopback
        // or multicast, or that has no single host address, is dropped silently. Neither case
        // counts as arriving too late.
        IPAddressString ias = new IPAddressString(address);
        try {
            ias.validate();
        } catch (AddressStringException e) {
            log.error("Poller dropped request for invalid device address " + ias + " for device id " + devId);
            return;
        }
        if (ias.isValid() && validate(ias.getHostAddress())) {
            // The timestamp and count are updated before submission, so the grace period is
            // measured from this task and a task that finishes at once cannot leave the count at
            // zero early.
            lastTaskSubmitted = Instant.now();
            pendingTasks.incrementAndGet();
            try {
                CompletableFuture.runAsync(poller, executor)
                        .whenComplete(this::taskFinished);
            } catch (RejectedExecutionException e) {
                // Undoing the count keeps a rejected task from holding the cycle open forever, and
                // the restart hook receives the rejection message.
                pendingTasks.decrementAndGet();
                log.warn("rejected execution in device poller; initiating agent restart");
                restartHook.accept(e.getMessage());
            }
        }
    }

    /**
     * Adds a polling task that runs on the common fork-join pool.
     * @param devId device ID
     * @param address device address
     * @param poller runnable that polls the device
     */
    void addTask(int devId, String address, Runnable poller) {
        // Uses the common fork-join pool as executor.
        addTask(devId, address, poller, ForkJoinPool.commonPool());
    }

    void shutdown() {
        // Has no effect if the cycle already completed; otherwise the failure also cancels the
        // ticker and reaches the owner's completion handler.
        future.completeExceptionally(new IllegalStateException(
                "Polling cycle #" + startToPoll.getCycleNumber() + " SHUTDOWN"
        ));
    }

    private void taskFinished(Void v, Throwable t) {
        // The count drops before the check so the last task can complete the cycle. Task errors
        // are logged and do not fail the cycle.
        pendingTasks.decrementAndGet();
        if (t != null) log.error("Device Polling Error", t);
        checkDone();
    }

    private synchronized void checkDone() {
        int remaining = pendingTasks.get();
        Duration t = Duration.between(lastTaskSubmitted, Instant.now());
        // Strictly longer than the grace period: with a 5 s grace and the last submission at t=10
        // s, the cycle completes at the first check after t=15 s with nothing pending, whether
        // that check comes from a finished task or from the ticker.
        if (remaining == 0 && t.compareTo(gracePeriod) > 0) {
            log.info(" ** Declaring Polling Cycle #" + startToPoll.getCycleNumber() + " COMPLETE.");
            // Later calls from the ticker or from tasks leave the already completed future
            // unchanged.
            future.complete(this);
        }
    }

    public CompletableFuture<PollingCycle> start() {
        Instant localCycleStartTime = Instant.now();
        // The end time is the local start time plus the polling interval, e.g. 60000 ms after this
        // call; completeCycle compares against it to get free time.
        cycleEndTimeMs = localCycleStartTime.plusMillis(startToPoll.getPollingIntervalMs()).toEpochMilli();
        // The first check runs one second after start, then once every second until the future
        // completes.
        ScheduledFuture<?> ticker = tickerExecutor.scheduleAtFixedRate(this::checkDone, 1, 1, TimeUnit.SECONDS);
        future.whenComplete((ctx, t) -> ticker.cancel(false));
        log.info(" ** Opening Polling Cycle #" + startToPoll.getCycleNumber());
        return future;
    }

    /**
     * getHostAddress can return null, which is rejected here together with zero, loopback and
     * multicast addresses.
     */
    private boolean validate(IPAddress address) {
        // reject missing, zero, loopback and multicast addresses
        if (address == null) return false;
        if (address.isZero()) return false;
        if (address.isLoopback()) return false;
        if (address.isMulticast()) return false;
        return true;
    }

    Duration getGracePeriod() {
        return gracePeriod;
    }

    long getCycleStartTimeMsLocal() {
        return cycleStartTimeMsLocal;
    }

    long getPollingIntervalMs() {
        return startToPoll.getPollingIntervalMs();
    }

    public int getCycleNumber() {
        return startToPoll.getCycleNumber();
    }

    public long getCycleTimestamp() {
        return startToPoll.getCycleTimestamp();
    }

    long getCycleEndTimeMs() {
        return cycleEndTimeMs;
    }

    int getQueriesSent() {
        return queriesSent.get();
    }

    void incrementQueriesSent() {
        queriesSent.incrementAndGet();
    }

    int getResponsesReceived() {
        return responsesReceived.get();
    }

    int getSocCount() {
        return socCount.get();
    }

    public void incrementSocCount() {
        socCount.incrementAndGet();
    }

    int getEocCount() {
        return eocCount.get();
    }

    public void incrementEocCount() {
        eocCount.incrementAndGet();
    }

    public String getResponseTopic() {
        return responseTopic;
    }

    public void incrResponseMessagesSent() {
        responseMessagesSent.incrementAndGet();
    }

    void incrResponsesReceived() {
        responsesReceived.incrementAndGet();
    }

}
