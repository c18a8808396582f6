/*
 * Drives the agent's per-cycle polling. Bulk requests describing what to query on each device are
 * reassembled and stored by device ID. Each later start-to-poll message then opens or joins a
 * PollingCycle and submits a device poller to it. The first message with a higher cycle number
 * replaces the current cycle, runs housekeeping and attaches completeCycle, which records lag and
 * free-time measurements and publishes an ALL DONE response. start must be called before bulk
 * requests are accepted. The deviceCensus cache of recently polled addresses feeds two
 * measurements and answers findAgent queries.
 */
package net.nordarel.agent.poller;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.typesafe.config.Config;

import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.nordarel.agent.commands.AgentResponseSequenceNumberGenerator;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.kafka.IProducer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.ResourceTracker;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class Poller {
    private final Logger log;
    private final Logger detailedLog;
    private final SnmpQueryManager snmp;
    private final IcmpPoller icmp;
    private final String uuid;
    private final String areaName;
    private final String region;
    private final String agentReplyTopic;
    private final IProducer producer;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * Gates receiveBulkRequest only; startPolling does not check it.
     */
    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Highest cycle number seen so far. It starts at -1 so that a first message for cycle 0 opens
     * a new cycle.
     */
    private final AtomicInteger cycleNumber = new AtomicInteger(-1);
    /**
     * Counts tasks offered to a cycle that had already completed; each PollingCycle increments it
     * through the runnable passed to it.
     */
    private final AtomicInteger pollingRequestArrivedTooLate = new AtomicInteger(0);

    // thread-safe as we switch it atomically, replacing the old one with a new one
    private final AtomicReference<PollingCycle> pollingCycle = new AtomicReference<>();
    private final Measurements measurements;
    private final Consumer<String> restarter;
    private final ResourceTracker resourceTracker;
    private final BulkRequestReassembler bulkRequestReassembler = new BulkRequestReassembler();
    private final BulkRequestStorage bulkRequestStorage;
    private final MonitoringDataEmulator monitoringDataEmulator;
    private final Executor pollingTaskExecutor;
    /**
     * Maps a device address to its number of polled variables. Entries expire five minutes after
     * their last write, so devices not polled recently drop out of monitoredDevices, numVars and
     * findAgent.
     */
    private final Cache<String, Long> deviceCensus;
    /**
     * Seconds between the moment completeCycle runs and the cycle's expected end; negative when
     * the cycle finished late.
     */
    private double freeTimeSec;
    private final Supplier<Config> configSupplier;
    /**
     * Reloaded from configSupplier at each new cycle; the grace period for the next PollingCycle
     * is read from it.
     */
    private Config config;
    private long lastBulkRequestReceivedAtMs;
    /**
     * Lags are stored in milliseconds and published in seconds by the measurables below, e.g. 2500
     * ms is reported as 2.5.
     */
    private final AtomicLong lagAgentAllReceived = new AtomicLong(0L);
    /**
     * Time the latest bulk request fragment arrived. It is reset to 0 at each new cycle, so a
     * cycle that receives no fragment reports a large negative lagAgentAllReceived.
     */
    private final AtomicLong lastRequestReceivedAtMs = new AtomicLong(0L);
    private final AtomicLong lagAgentAllSent = new AtomicLong(0L);

    public Poller(String uuid, String areaName, String region, SnmpQueryManager snmp, IcmpPoller icmp,
                  IProducer producer, PollingConfigurationManager pollingConfigurationManager,
                  BulkRequestStorage bulkRequestStorage, Measurements measurements, Consumer<String> restarter,
                  Supplier<Config> configSupplier, Executor pollingTaskExecutor, boolean isEmulator)
    {
        this.uuid = uuid;
        this.areaName = areaName;
        this.region = region;
        // Topic on which findAgent answers are published.
        this.agentReplyTopic = Utils.topic(areaName, "command-responses", region);
        this.snmp = snmp;
        this.icmp = icmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.bulkRequestStorage = bulkRequestStorage;
        this.producer = producer;
        this.measurements = measurements;
        this.restarter = restarter;
        this.configSupplier = configSupplier;
        this.resourceTracker = new ResourceTracker(measurements);
        this.pollingTaskExecutor = pollingTaskExecutor;
        this.monitoringDataEmulator = isEmulator ? new MonitoringDataEmulator() : null;
        this.deviceCensus = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).build();
        this.log = LoggerFactory.getLogger(getClass().getName());
        this.detailedLog = LoggerFactory.getLogger(getClass().getName() + "-detailed", "detailed.log");

        // Each measurable is given a supplier rather than a value, so the cache, counters and pool
        // statistics are read when measured, not at construction.
        measurements.add(new BaseMeasurable<>("cycleNumber", "NetSpyGlass", cycleNumber::get));
        measurements.add(new BaseMeasurable<>("freeTime", "NetSpyGlass", () -> freeTimeSec));
        measurements.add(new BaseMeasurable<>("lagAgentAllReceived", "NetSpyGlass", () -> lagAgentAllReceived.get() / 1000.));
        measurements.add(new BaseMeasurable<>("lagAgentAllSent", "NetSpyGlass", () -> lagAgentAllSent.get() / 1000.));
        measurements.add(new BaseMeasurable<>("lastBulkRequestReceivedAt", "NetSpyGlass", () -> lastBulkRequestReceivedAtMs));
        measurements.add(new BaseMeasurable<>("threadPoolSize", "Poller Thread Pool", ForkJoinPool.commonPool()::getPoolSize));
        measurements.add(new BaseMeasurable<>("activeThreadCount", "Poller Thread Pool", ForkJoinPool.commonPool()::getActiveThreadCount));
        measurements.add(new BaseMeasurable<>("queuedTaskCount", "Poller Thread Pool", ForkJoinPool.commonPool()::getQueuedTaskCount));
        measurements.add(new BaseMeasurable<>("runningThreadCount", "Poller Thread Pool", ForkJoinPool.commonPool()::getRunningThreadCount));
        measurements.add(new BaseMeasurable<>("queuedSubmissionCount", "NetSpyGlass", ForkJoinPool.commonPool()::getQueuedSubmissionCount));
        measurements.add(new BaseMeasurable<>("commonPoolParallelism", "NetSpyGlass", ForkJoinPool::getCommonPoolParallelism));
        measurements.add(new BaseMeasurable<>("stealCount", "NetSpyGlass", ForkJoinPool.commonPool()::getStealCount));
        measurements.add(new BaseMeasurable<>("monitoredDevices", "NetSpyGlass", deviceCensus::size));
        // Sums the variable counts of every device still in the census.
        measurements.add(new BaseMeasurable<>("numVars", "NetSpyGlass", () ->
            deviceCensus.asMap().values().stream().mapToLong(i -> i).sum()));
        measurements.add(new BaseMeasurable<>("pollingRequestArrivedTooLate", "NetSpyGlass",
            pollingRequestArrivedTooLate::get));

        // Initial configuration, used until the first new cycle reloads it.
        this.config = configSupplier.get();
    }

    public void start() {
        log.info("Starting Poller");
        ready.set(true);
    }

    public void shutdown() {
        log.info("Stopping Poller");
        ready.set(false);
        stop.set(true);
        // Shutting down the current cycle fails its future, so completeCycle only logs the error
        // and sends no ALL DONE.
        PollingCycle c = pollingCycle.get();
        if (c != null) c.shutdown();
        // await confirmation
        ForkJoinPool.commonPool().awaitQuiescence(8, TimeUnit.SECONDS);

    }

    /**
     * Handles one device's start-to-poll message: drops stale or outdated ones, opens a new cycle
     * when needed, and submits a poller for the device to the cycle the message matched.
     */
    public void startPolling(Agent.StartToPoll startToPoll) {
        int cycle = startToPoll.getCycleNumber();
        // A message whose cycle timestamp is more than 30 seconds in the past is ignored, e.g. at
        // now=100000 ms a timestamp of 69999 is dropped and 70000 is kept.
        long cutOffTime = System.currentTimeMillis() - 30 * 1000;
        if (startToPoll.getCycleTimestamp() < cutOffTime) {
            if (Utils.getDebugLevel() > 1)
                log.info(Utils.commonLog(startToPoll.getCycleNumber(), startToPoll.getCycleTimestamp(), "RECV",
                        "old timestamp=" + startToPoll.getCycleTimestamp()
                ));
            return;
        }
        boolean newCycle = false;
        PollingCycle current;
        // Holding the lock makes comparing the cycle number and replacing the cycle a single step.
        // This way, two messages for the same new cycle cannot both create a PollingCycle, and
        // current is the cycle this message matched.
        synchronized (pollingCycle) {
            // getAndUpdate keeps the maximum and returns the previous value. With a previous value
            // of 7, cycle 8 opens a new cycle, cycle 7 joins the current one and cycle 6 is
            // dropped.
            int prevCycle = cycleNumber.getAndUpdate(c -> Integer.max(c, cycle));
            if (cycle > prevCycle) {
                pollingCycle.set(new PollingCycle(areaName, region, restarter, startToPoll,
                    config.getDuration("monitor.gracePeriod"), pollingRequestArrivedTooLate::incrementAndGet));
                newCycle = true;
            } else if (cycle < prevCycle) {
                log.error("Request arrived for cycle #" + cycle + ", but cycle #" + prevCycle + " has already begun. Request dropped.");
                return;
            }
            current = pollingCycle.get();
        }
        // Housekeeping and start run outside the lock and only for the message that created the
        // cycle; later messages for the same cycle go straight to adding their task.
        if (newCycle) {
            newCycleHousekeeping(startToPoll);
            current.start()
                    .whenComplete(this::completeCycle);
        }

        var flags = EnumSet.noneOf(DevicePoller.BulkReqFlags.class);
        Agent.BulkRequest bulkRequest;
        Agent.BulkRequest requestFromCache = bulkRequestStorage.get(startToPoll.getDeviceID());
        // A device whose bulk request has not been stored still gets a task: a placeholder request
        // with size and ID 0 and the MISSING flag, which selects MissingDevicePoller.
        if (null != requestFromCache) { // previously received bulk request (contains variables to query)
            bulkRequest = requestFromCache;
        } else {
            log.info(Utils.commonLog(startToPoll.getCycleNumber(), startToPoll.getCycleTimestamp(), "RECV",
                "missing bulk request for the device: stp devId=" + startToPoll.getDeviceID()
                + ", bulk requests cache size=" + bulkRequestStorage.size()));
            bulkRequest = Agent.BulkRequest.newBuilder()
                    .setSize(0)
                    .setID(0)
                    .setDeviceID(startToPoll.getDeviceID())
                    .setAddress(startToPoll.getAddress())
                    .build();
            flags.add(DevicePoller.BulkReqFlags.MISSING);
        }

        if (!flags.isEmpty()) {
            log.info(Utils.commonLog(cycleNumber.get(), "RECV",
                "bulk request with flags: req devId=" + bulkRequest.getDeviceID() + " flags=" + flags
            ));
        }

        detailedLog.info(Utils.commonLog(cycleNumber.get(), "RECV",
                "processing bulk request: devId=" + bulkRequest.getDeviceID() + ", " + bulkRequest.getRequestCount() + " blocks"
        ));

        // The task is attached to the cycle that was current under the lock above.
        var devicePoller = createDevicePoller(bulkRequest, flags, current);
        current.addTask(bulkRequest.getDeviceID(), bulkRequest.getAddress(), devicePoller, pollingTaskExecutor);

        // Records the address with its variable count and restarts its five-minute expiry.
        deviceCensus.put(bulkRequest.getAddress(), getNumVars(bulkRequest));
    }

    /**
     * Run tasks that either need to run for every cycle, or that invalidate data from previous cycle
     * @param startToPoll start_to_poll command sent by backend to start the polling cycle
     */
    private void newCycleHousekeeping(Agent.StartToPoll startToPoll) {
        // Logs a heartbeat and records measurements before the config reload, so the values
        // recorded belong to the cycle that is ending.
        log.info(Utils.commonLog(cycleNumber.get(), "HEARTBEAT",
            "-------------------- ready=" + ready.get() + " " + bulkRequestReassembler.report()));
        measurements.record();
        // If configSupplier throws, the previous config stays in use. If readFromConfig throws,
        // the new config has already been assigned. Either way the cycle still starts.
        try {
            this.config = configSupplier.get();
            this.pollingConfigurationManager.readFromConfig(config);
        } catch (Exception e) {
            log.error("", e);
        }
        LoggerFactory.clearThrottledLogCounters();
        if (monitoringDataEmulator != null)
            monitoringDataEmulator.setPollingIntervalMs(startToPoll.getPollingIntervalMs());
        resourceTracker.record();
        lastRequestReceivedAtMs.set(0L);   // reset for the requests of the new cycle
    }

    private long getNumVars(Agent.BulkRequest request) {
        // Sum of handles over all request blocks, plus 4 when an ICMP poller exists, e.g. blocks
        // with 10 and 5 handles give 19 with ICMP and 15 without.
        return request.getRequestList().stream().mapToLong(Agent.Request::getHandleCount).sum() + (icmp != null ? 4 : 0);
    }

    public void receiveBulkRequest(Agent.BulkRequest request) {
        // Fragments arriving before start or after shutdown are discarded.
        if (!ready.get()) return;
        try {
            bulkRequestReassembler.receive(request);
            long bulkRequestId = request.getID();

            // take yields a request only when the reassembler has a complete one for this ID. The
            // request is then stored by device ID until that device's start-to-poll arrives.
            bulkRequestReassembler.take(bulkRequestId).ifPresent(r -> {
                bulkRequestStorage.put(r.getDeviceID(), r);  // looked up when the device's start-to-poll arrives
                lastBulkRequestReceivedAtMs = System.currentTimeMillis();
                log.info(Utils.commonLog(cycleNumber.get(), "RECV",
                    "bulk request reassembled: req devId=" + r.getDeviceID() + ", " + r.getRequestCount() + " blocks"));
            });

            // either a "still receiving" or "received all" case
            lastRequestReceivedAtMs.set(System.currentTimeMillis());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    public CompletableFuture<Void> findAgent(Agent.Command q) {
        // Answers only when the first argument is an address in the census. Otherwise the future
        // completes at once and nothing is sent.
        if (q.getArgCount() == 0 || deviceCensus.getIfPresent(q.getArg(0)) == null) {
            return CompletableFuture.completedFuture(null);
        } else {
            // The reply is built and published on the default async executor, and the returned
            // future completes once produce returns.
            return CompletableFuture.runAsync(() -> {
                final Agent.CommandResponse.Builder cmdResp = Agent.CommandResponse.newBuilder();
                cmdResp.setAgent(Utils.getMyName());
                cmdResp.setUUID(uuid);
                cmdResp.setID(q.getID());
                cmdResp.setAgentAddress(Utils.getHostAddress());
                cmdResp.setExitStatus(0);
                cmdResp.setStatus(Agent.CommandResponse.Status.OK);
                cmdResp.setCompleted(true);
                CmdResp.appendTextLineResponseTo(cmdResp, "yes");
                // The sequence number is taken per command ID from the shared generator.
                cmdResp.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(cmdResp.getID()));
                producer.produce(agentReplyTopic, System.nanoTime(), cmdResp.build(), false);
            });
        }
    }

    @NotNull
    private DevicePoller createDevicePoller(Agent.BulkRequest request, Set<DevicePoller.BulkReqFlags> flags, PollingCycle pollingCycle) {
        // The MISSING flag is set only for placeholder requests, so only those get a
        // MissingDevicePoller.
        if (flags.contains(DevicePoller.BulkReqFlags.MISSING))
            return new MissingDevicePoller(request, flags, pollingCycle, snmp, icmp, pollingConfigurationManager,
                producer, pollingTaskExecutor, monitoringDataEmulator);
        else
            return new DevicePoller(request, flags, pollingCycle, snmp, icmp, pollingConfigurationManager,
                producer, pollingTaskExecutor, System::nanoTime, monitoringDataEmulator);
    }

    private void completeCycle(PollingCycle cycle, Throwable throwable) {
        // An exceptionally completed cycle, such as one shut down, is only logged: no lag, free
        // time or ALL DONE is produced.
        if (throwable != null) {
            log.error(throwable);
            return;
        }

        long cycleEndTimeMs = cycle.getCycleEndTimeMs();
        lagAgentAllReceived.set(lastRequestReceivedAtMs.get() - cycle.getCycleTimestamp());

        // this can be negative, of course :) then the responses are lagging when sent
        freeTimeSec = (cycleEndTimeMs - System.currentTimeMillis()) / 1000.0;
        log.info(Utils.commonLog(cycle, "END CYCLE", "snmp sent/received=" + cycle.getQueriesSent() + "/" + cycle.getResponsesReceived() +
                ", soc/eoc=" + cycle.getSocCount() + "/" + cycle.getEocCount()+ ", free time=" + freeTimeSec
                + " sec, threads: " + ForkJoinPool.commonPool().getPoolSize() + "/" + ForkJoinPool.commonPool().getActiveThreadCount()));
        sendAllDone(cycle);
        // Measured after ALL DONE has been handed to the producer, so it includes the send.
        lagAgentAllSent.set(System.currentTimeMillis() - cycle.getCycleTimestamp());
    }

    /**
     * Builds a response with role ALLDONE for the cycle's number and timestamp, device ID 0 and a
     * nanoTime request ID. It publishes the response on the cycle's response topic and then
     * increments the cycle's sent-message counter.
     */
    private void sendAllDone(PollingCycle cycle) {
        Agent.Response.Builder resp = Agent.Response.newBuilder();
        resp.setRole(Agent.Response.Role.ALLDONE);
        resp.setRequestID(System.nanoTime());
        resp.setRequestUpdatedAt(0);
        resp.setCycleNumber(cycle.getCycleNumber());
        resp.setCycleTimestamp(cycle.getCycleTimestamp());
        resp.setDeviceID(0);
        resp.setAgent(Utils.getMyName());
        if (Utils.getDebugLevel() > 0)
            log.info(Utils.commonLog(cycle, "POLLING", "sending ALL DONE"));
        producer.produce(cycle.getResponseTopic(), resp.getDeviceID(), resp.build(), true);
        cycle.incrResponseMessagesSent();
    }
}
