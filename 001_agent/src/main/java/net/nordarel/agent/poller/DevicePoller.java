/*
 * Runs one device's share of a polling cycle over SNMP and ICMP, or through the monitoring data
 * emulator when one is given. run() resolves the polling configuration, builds an SnmpCollector
 * and sends a start-of-cycle marker. It then starts pings for blocks with ICMP handles and hands
 * the other blocks, sorted by block number, to several sender tasks on the executor that drain one
 * shared deque. Each pending block or ping holds a count on a shared latch that callbacks count
 * down. run() waits on it until ten seconds before the cycle ends, then sends a device summary and
 * an end-of-cycle marker.
 */
package net.nordarel.agent.poller;

import com.google.common.util.concurrent.AtomicDouble;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.kafka.IProducer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpGetResponseListener;
import net.nordarel.agent.snmp.response_listener.SnmpWalkResponseListener;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;

import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;

/***
 * Polls a single device over SNMP and ICMP for one polling cycle
 */
public class DevicePoller extends SequentialResponseGenerator implements Runnable {

    private final Logger log;
    private final Logger detailedLog;
    /**
     * Package-visible so MissingDevicePoller can send its markers and summary for the same cycle.
     */
    final PollingCycle pollingCycle;
    /**
     * Only MISSING is checked, in sendDeviceSummary, where it adds refresh=0 to the summary.
     */
    final Set<BulkReqFlags> flags;

    private final SnmpQueryManager snmp;
    private final IcmpPoller icmp;
    private final PollingConfigurationManager pollingConfMgr;
    private final Executor executor;

    /**
     * Called once at the start of run(), so every response from one run shares one request ID.
     */
    private final Supplier<Long> requestIdGenerator;
    /**
     * Counts SNMP queries submitted: one per GET block, one per walked OID; reported as numQueries
     * in the summary.
     */
    private final LongAdder queriesSent = new LongAdder();

    private final Agent.BulkRequest request;
    private final MonitoringDataEmulator monitoringDataEmulator;
    /**
     * Built in run() before sendAllSnmp starts the senders, because sendBatchQuery submits every
     * query through it.
     */
    private SnmpCollector collector;
    /**
     * Counts responses that were not all timeouts, plus blocks skipped for having no valid OID; it
     * is the divisor for the average SNMP RTT.
     */
    private final AtomicInteger responseCounter = new AtomicInteger(0);
    private PollingConfiguration pollingConfiguration;
    /**
     * System.nanoTime() base that each block's getTimeOffsetNs() is added to when senders decide
     * how long to sleep.
     */
    private long cycleStartTimeNs;
    /**
     * Cycle-relative wall time of the latest SNMP callback; only ever raised, through Long.max.
     */
    private long lastContactTimeMs = 0;
    private final AtomicInteger timeoutCounter = new AtomicInteger(0);
    /**
     * Summed only from GET listeners, and only when their RTT is not NaN.
     */
    private final AtomicDouble sumSnmpRttMs = new AtomicDouble(0.0);
    /**
     * Holds one count per queued SNMP block and per started ping; run() waits for it to reach
     * zero.
     */
    private final CountUpDownLatch latch = new CountUpDownLatch();

    enum BulkReqFlags {
        MISSING,
    }

    /***
     * Poller's constructor
     * @param request bulk request to run
     */
    DevicePoller(Agent.BulkRequest request, Set<BulkReqFlags> flags,
                 PollingCycle pollingCycle, SnmpQueryManager snmp, IcmpPoller icmp,
                 PollingConfigurationManager pollingConfMgr, IProducer producer,
                 Executor executor, Supplier<Long> requestIdGenerator,
                 final MonitoringDataEmulator monitoringDataEmulator) {
        // The parent keeps address, device ID and producer, which this class reads as address,
        // devId and producer.
        super(request.getAddress(), request.getDeviceID(), producer);
        this.pollingCycle = pollingCycle;
        this.flags = flags;
        this.request = request;
        log = LoggerFactory.getLogger(this.getClass().getName());
        detailedLog = LoggerFactory.getLogger(this.getClass().getName() + "-detailed", "detailed.log");
        this.snmp = snmp;
        this.icmp = icmp;
        this.pollingConfMgr = pollingConfMgr;
        this.executor = executor;
        this.requestIdGenerator = requestIdGenerator;
        this.monitoringDataEmulator = monitoringDataEmulator;

        // Computed here only for the log line; sendAllSnmp calls getParallelism again.
        int parallelism = getParallelism();
        detailedLog.info(Utils.logPrefix(this, "Created device poller with parallelism=" + parallelism));
    }

    public Agent.BulkRequest getRequest() {
        return request;
    }

    /***
     * For each request, a separate response is pushed to Kafka
     * @param response the response to send
     */
    private void snmpCallback(Agent.Response.Builder response) {
        // Sends one SNMP block's response, then updates counters and releases that block's latch
        // count; called from a GET listener's interceptor or the walk merge task.
        if (Utils.getDebugLevel() >= 0) {
            detailedLog.info(Utils.commonLog(pollingCycle, "POLLING", address + ", devId=" + request.getDeviceID() + " : snmp callback, latch=" + latch.getCount()));
        }
        // Maps local elapsed time onto the cycle's timestamp: cycle timestamp 1_000_000, local
        // start 500 and now 2_500 give 1_002_000.
        lastContactTimeMs = Long.max(lastContactTimeMs,
                pollingCycle.getCycleTimestamp() + System.currentTimeMillis() - pollingCycle.getCycleStartTimeMsLocal());
        // The builder from sendBatchQuery has no updatedAt, so both IDs are stamped here just
        // before sending.
        response.setRequestID(requestId);
        response.setRequestUpdatedAt(request.getUpdatedAt());
        producer.produce(pollingCycle.getResponseTopic(), devId, response.build(), false);
        pollingCycle.incrResponseMessagesSent();
        // A response counts as a timeout only if every variable of every value is TIMEOUT; an
        // empty value map also passes allMatch and is counted as a timeout.
        if (response.getValuesMap().values().stream()
                .allMatch(vs -> vs.getVariablesList().stream()
                        .allMatch(v -> v.getValueCase() == SNMP.Variable.ValueCase.TIMEOUT)
                )) {
            timeoutCounter.incrementAndGet();
        } else {
            responseCounter.incrementAndGet();
            pollingCycle.incrResponsesReceived();
        }
        // Counted down after producing, so a latch at zero means every block's response has gone
        // to the producer.
        latch.countDown();
    }

    /***
     * Thread start function
     */
    @Override
    public void run()
    {
        // Record the time when we start
        cycleStartTimeNs = System.nanoTime();
        requestId = requestIdGenerator.get();

        List<Agent.Request> requestBlocks = request.getRequestList();
        // Both query counts are used only in the log line below.
        long icmpQueries = requestBlocks.stream()
                .flatMap(rb -> rb.getHandleMap().keySet().stream())
                .filter(this::isIcmp)
                .count();

        long snmpQueries = requestBlocks.stream()
                .flatMap(rb -> rb.getHandleMap().keySet().stream())
                .filter(this::isNotIcmp)
                .count();

        PollingConfiguration pollingConfiguration;
        try {
            // A config lookup error falls back to a no-polling config, so the cycle still runs and
            // ends with its summary and markers.
            pollingConfiguration = pollingConfMgr.getByName(request.getAccessCredentialsName());
        } catch (PollingConfigError e) {
            log.error("", e);
            detailedLog.error("", e);
            pollingConfiguration = PollingConfigurationManager.makeNoPollingConfig();
        }
        this.pollingConfiguration = pollingConfiguration;

        detailedLog.info(Utils.commonLog(pollingCycle, "POLLING", address + ", devId=" + request.getDeviceID() + ", begin polling cycle, queries icmp/snmp=" + icmpQueries + "/" + snmpQueries
                + " using='" + pollingConfiguration.getName() + "'"
                + " timeout=" + request.getTimeoutMs()
                + " retries=" + request.getRetries()
                + " flags=" + flags
        ));

        collector = new SnmpCollector(
                snmp,
                address,
                pollingConfiguration);
        collector.setMaxRepetitions(request.getMaxRepetitions());
        collector.setRetries(request.getRetries());
        collector.setTimeout(Duration.ofMillis(request.getTimeoutMs()));

        // The start marker goes out before any ping or query can produce a response.
        sendStartOfCycleMarker(pollingCycle);

        for(Agent.Request rb : requestBlocks) {
            // A block with at least one ICMP handle starts one ping, which adds its own latch
            // count.
            if (rb.getHandleMap().keySet().stream().anyMatch(this::isIcmp)) {
                startIcmp(pollingCycle, rb);
            }
        }

        // Drops blocks whose handles all start with the internal monitoring prefix; a block with
        // no handles also passes allMatch and is dropped. Sorting by block number sets the order
        // in which senders take blocks.
        LinkedBlockingDeque<Agent.Request> queuedReqBlocks = request.getRequestList().stream()
                .filter(rb -> ! rb.getHandleMap().keySet().stream().allMatch(oid -> oid.startsWith(Constants.nordaRelInternalMonitoringOids)))
                .sorted(Comparator.comparingInt(Agent.Request::getBlockNum))
                .collect(Collectors.toCollection(LinkedBlockingDeque::new));
        // Added before any sender starts, so early callbacks cannot bring the latch to zero while
        // blocks are still queued.
        latch.add(queuedReqBlocks.size());

        sendAllSnmp(pollingCycle, queuedReqBlocks);

        long endOfCycleTimeMs = pollingCycle.getCycleStartTimeMsLocal() + pollingCycle.getPollingIntervalMs();
        try {
            // Wait for pending queries until 10 seconds before the end of the cycle
            long timeToWait = endOfCycleTimeMs - System.currentTimeMillis() - 10_000;
            if (timeToWait < 0) {
                timeToWait = 1;
            }

            if (Utils.getDebugLevel() > 0) {
                detailedLog.info(Utils.commonLog(pollingCycle, "POLLING", address + ", devId=" + request.getDeviceID() + " : Waiting for the last responses to come back; pending queries=" + latch.getCount() + "; wait time " + timeToWait + " ms"));
            }
            // Returns false when the wait times out with counts still pending; that outcome is
            // reported as agentTimeout.
            boolean res = latch.await(timeToWait);
            if (res) {
                if (Utils.getDebugLevel() > 0) {
                    detailedLog.info(Utils.commonLog(pollingCycle, "POLLING", address + ", devId=" + request.getDeviceID() + " : All responses collected: " + responseCounter));
                }
            } else {
                String msg = address + ", devId=" + request.getDeviceID() + " : timeout waiting for the latch "
                        + timeToWait + " ms, latch=" + latch.getCount();
                log.warn(Utils.commonLog(pollingCycle, "POLLING", msg));
                detailedLog.warn(Utils.commonLog(pollingCycle, "POLLING", msg));
            }
            // Negative when the cycle's end has already passed.
            long freeTimeMs = pollingCycle.getCycleStartTimeMsLocal() + pollingCycle.getPollingIntervalMs() - System.currentTimeMillis();
            sendDeviceSummary(freeTimeMs, !res);
        } catch (InterruptedException e) {
            // On interruption the summary is skipped but the end-of-cycle marker is still sent.
            Thread.currentThread().interrupt();
        }

        sendEndOfCycleMarker(pollingCycle);
    }

    private boolean isIcmp(String oid) {
        // Prefix test, so any handle under the ICMP OID prefix counts as ICMP.
        return oid.startsWith(Constants.icmpOids);
    }

    private boolean isNotIcmp(String oid) {
        return ! isIcmp(oid);
    }

    /**
     * Adds a latch count before pinging, so run() waits for the result too. The response builder
     * is filled on the calling thread and completed in the ping's callback.
     */
    private void startIcmp(PollingCycle cycle, final Agent.Request icmpRequest) {
        latch.countUp();
        final Agent.Response.Builder agentResponse = Agent.Response.newBuilder();
        agentResponse.setRole(Agent.Response.Role.DATA);
        populateResponse(agentResponse, cycle);
        // Arguments are set on the shared IcmpPoller just before each ping.
        icmp.setFpingArgs(icmpRequest.getParameters());
        icmp.ping(address)
                .thenAccept(fpingStats -> {
                    Map<String, String> handles = icmpRequest.getHandleMap();
                    // Each statistic goes under the key the block's handle map gives for that ICMP
                    // OID.
                    agentResponse.putValues(handles.get(Constants.icmpAvgRttOid), oneDouble(fpingStats.avgRtt));
                    agentResponse.putValues(handles.get(Constants.icmpMinRttOid), oneDouble(fpingStats.minRtt));
                    agentResponse.putValues(handles.get(Constants.icmpMaxRttOid), oneDouble(fpingStats.maxRtt));
                    agentResponse.putValues(handles.get(Constants.icmpLossOid), oneDouble(fpingStats.loss));
                    producer.produce(cycle.getResponseTopic(), devId, agentResponse.build(), false);
                    cycle.incrResponseMessagesSent();
                })
                .whenComplete((fp, ex) -> {
                    if (Utils.getDebugLevel() > 0) {
                        detailedLog.info(Utils.commonLog(cycle, "POLLING", address + ", devId=" + request.getDeviceID() + " : fping callback, latch=" + latch.getCount()));
                    }
                    // whenComplete runs whether the ping or the thenAccept step failed, so a
                    // failed ping still releases its count.
                    latch.countDown();
                });
    }

    /**
     * Starts getParallelism() tasks that poll the same deque until it is empty, so each block is
     * taken by one task. The emulator path does not call cycle.incrementQueriesSent.
     */
    private void sendAllSnmp(final PollingCycle cycle, final LinkedBlockingDeque<Agent.Request> queuedReqBlocks) {
        if (monitoringDataEmulator != null) {
            for(int i = 0; i < getParallelism(); i++) {
                CompletableFuture.runAsync(() -> senderEmulator(cycle, queuedReqBlocks,
                        (msg) -> detailedLog.trace(Utils.commonLog(cycle, "POLLING(emulated)", msg))),
                        executor
                );
            }
        } else {
            for(int i = 0; i < getParallelism(); i++) {
                CompletableFuture.runAsync(() -> sender(
                        queuedReqBlocks,
                        cycle::incrementQueriesSent,
                        (msg) -> detailedLog.trace(Utils.commonLog(cycle, "POLLING", msg))
                    ),
                    executor
                );
            }
        }
    }

    private void sendDeviceSummary(long freeTimeMs, boolean timeout) {
        final Agent.Response.Builder devSummaryResponse = Agent.Response.newBuilder();
        devSummaryResponse.setRole(Agent.Response.Role.SUMMARY);
        populateResponse(devSummaryResponse, pollingCycle);

        // With no responses this is 0.0 / 0, which is NaN, and the (long) cast below turns NaN
        // into 0.
        double avgSnmpRttMs = sumSnmpRttMs.get() / responseCounter.get();
        detailedLog.info(Utils.commonLog(pollingCycle, "POLLING", address + ", devId=" + request.getDeviceID() + " : sending device summary, "
                + " snmp_responses=" + responseCounter
                + " snmp_timeouts=" + timeoutCounter
                + " avg_snmp_rtt=" + avgSnmpRttMs
                + " flags=" + flags
                + " agent_timeout=" + timeout
        ));
        devSummaryResponse.putValues("numQueries", oneInt(queriesSent.intValue()));
        devSummaryResponse.putValues("lastContactTimeMs", oneCounter64(lastContactTimeMs));
        devSummaryResponse.putValues("avgSnmpRttMs", oneCounter64((long) avgSnmpRttMs));
        devSummaryResponse.putValues("responseCounter", oneCounter64(responseCounter.get()));
        devSummaryResponse.putValues("sumTimeoutCounter", oneCounter64(timeoutCounter.get()));
        devSummaryResponse.putValues("freeTimeMs", oneCounter64(freeTimeMs));
        // 1 when the latch wait ran out before all responses came back.
        devSummaryResponse.putValues("agentTimeout", oneInt(timeout ? 1 : 0));

        if (flags.contains(BulkReqFlags.MISSING)) {
            devSummaryResponse.putValues("refresh", oneInt(0));
        }

        // Unlike data responses, the summary goes through the inherited sendAgentResponse.
        sendAgentResponse(devSummaryResponse, pollingCycle);
    }

    /**
     * The helpers below wrap one value into a single-variable Variables message for the value map.
     */
    private SNMP.Variables oneCounter64(long value) {
        return SNMP.Variables.newBuilder()
                .addVariables(SNMP.Variable.newBuilder()
                        .setCounter64(value)
                        .build())
                .build();
    }

    private SNMP.Variables oneInt(int value) {
        return SNMP.Variables.newBuilder()
                .addVariables(SNMP.Variable.newBuilder()
                        .setInt(value)
                        .build())
                .build();
    }

    private SNMP.Variables oneDouble(double value) {
        return SNMP.Variables.newBuilder()
                .addVariables(SNMP.Variable.newBuilder()
                        .setDouble(value)
                        .build())
                .build();
    }

    /**
     * Stamps the identifiers shared by data and summary responses; sendBatchQuery sets them by
     * hand instead.
     */
    private void populateResponse(final Agent.Response.Builder response, final PollingCycle cycle) {
        response.setRequestID(requestId);
        response.setRequestUpdatedAt(request.getUpdatedAt());
        response.setCycleNumber(cycle.getCycleNumber());
        response.setCycleTimestamp(cycle.getCycleTimestamp());
        response.setDeviceID(devId);
        response.setAgent(Utils.getMyName());
    }

    private int getParallelism()
    {
        // Half the available processors, at least 1 and at most 12: 1 CPU gives 0 and then 1, 8
        // give 4, 32 give 16 and then 12.
        int nCpu = Runtime.getRuntime().availableProcessors() / 2;
        if (nCpu == 0) nCpu = 1;
        if (nCpu > 12) nCpu = 12;
        return nCpu;
    }

    /**
     * Loop for one sender task: takes blocks until the shared deque is empty and sends each no
     * earlier than its time offset into the cycle.
     */
    private void sender(final Queue<Agent.Request> deque, Runnable onSent,
                        Consumer<String> logger) {

        try {
            Agent.Request block;
            while ((block = deque.poll()) != null) {
                long offset = block.getTimeOffsetNs();
                // With an offset of 2_000_000_000 ns and 500 ms elapsed, deltaMs is 1_500 and the
                // task sleeps that long; 10 ms or less, or a negative value, sends at once.
                long deltaMs = (cycleStartTimeNs + offset - System.nanoTime()) / 1_000_000;
                if (deltaMs > 10) {
                    Thread.sleep(deltaMs);
                }
                sendBatchQuery(block, onSent, logger);
            }
        } catch (InterruptedException e) {
            // Only this task stops; other senders keep polling the deque.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Emulated sender: each block yields one emulated response and one latch countdown, and
     * emulateBatchQuery catches all exceptions, so every block taken releases its count.
     */
    private void senderEmulator(final PollingCycle cycle, final BlockingDeque<Agent.Request> deque,
                                Consumer<String> logger)
    {
        Agent.Request block;
        while ((block = deque.poll()) != null) {
            emulateBatchQuery(cycle, block);
            latch.countDown();
        }
        if (Utils.getDebugLevel() > 0) {
            logger.accept(address + ", devId=" + request.getDeviceID() + " : All responses generated");
        }
    }

    private String findTriplet(final String handle) {
        // Searches all blocks in request order and returns the first match; a handle present in
        // several blocks always maps to the first block's value, and an unknown handle gives null.
        return request.getRequestList().stream()
                .map(Agent.Request::getHandleMap)
                .map(handles -> handles.get(handle))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    /**
     * Builds one DATA response for a block from emulator values; empty handles and handles with no
     * matching entry are left out.
     */
    private void emulateBatchQuery(final PollingCycle cycle, final Agent.Request block)
    {
        try {
            Agent.Response.Builder resp = Agent.Response.newBuilder();
            resp.setRole(Agent.Response.Role.DATA);
            populateResponse(resp, cycle);

            for (final String handle : block.getHandleMap().keySet()) {
                final SNMP.Variables.Builder value = SNMP.Variables.newBuilder();
                if (! handle.isEmpty()) {
                    if (isWalk(block)) {
                        // Walk blocks get all values the emulator returns for the handle; GET
                        // blocks get one variable.
                        monitoringDataEmulator.getValues(handle, cycle.getCycleTimestamp(), value);
                    } else {
                        value.addVariables(monitoringDataEmulator.getValue(handle, cycle.getCycleTimestamp()));
                    }
                    String triplet = findTriplet(handle);
                    if (triplet != null) {
                        resp.putValues(triplet, value.build());
                    }
                }
            }

            if (Utils.getDebugLevel() > 0) {
                log.info("  " + address + ", devId=" + request.getDeviceID() + " " + resp);
            }
            producer.produce(cycle.getResponseTopic(), devId, resp.build(), false);
        } catch (Exception e) {
            log.error("", e);
            detailedLog.error("Unknown exception: ", e);
        } finally {
            // Counted in finally, so the cycle's message count rises even when building or
            // producing failed.
            cycle.incrResponseMessagesSent();
        }
    }

    private static boolean isWalk(final Agent.Request block) {
        String parameters = block.getParameters();
        // Matches the exact comma-separated token: "walk,x" is a walk, "walker" is not.
        return parameters != null && Arrays.asList(parameters.split(",")).contains("walk");
    }

    /**
     * Filters the block's handles to valid OIDs, then starts a walk or a GET whose listener later
     * calls snmpCallback and releases the block's latch count.
     */
    private void sendBatchQuery(final Agent.Request block, Runnable onSent,
                                Consumer<String> logger) {
        try {
            boolean walk = isWalk(block);

            // Collect a list of OIDs to perform a batch query
            ArrayList<String> validOIDs = new ArrayList<>();
            for (final String handle : block.getHandleMap().keySet()) {
                if (! handle.isEmpty()) {
                    // A handle that does not parse makes this constructor throw, which lands in
                    // the catch below.
                    OID oid = new OID(handle);
                    if (oid.isValid()) {
                        validOIDs.add(handle);
                    }
                }
            }
            // With no valid OID no listener will fire, so the block is counted as a response and
            // released here.
            if (validOIDs.isEmpty()) {
                log.info(Utils.commonLog(pollingCycle, "POLLING", address + " : sendBatchQuery: skip query"));
                responseCounter.incrementAndGet();
                latch.countDown();
                return;
            }
            logger.accept(String.format("%s, devId=%s : batch %s query with %d OIDs",
                    address, request.getDeviceID(), (walk ? "WALK" : "GET"), validOIDs.size()));

            // Built by hand without requestUpdatedAt, which snmpCallback adds before sending.
            final Agent.Response.Builder ar = Agent.Response.newBuilder();
            ar.setRole(Agent.Response.Role.DATA);
            ar.setAgent(Utils.getMyName());
            ar.setDeviceID(devId);
            ar.setCycleTimestamp(pollingCycle.getCycleTimestamp());
            ar.setCycleNumber(pollingCycle.getCycleNumber());
            ar.setRequestID(requestId);

            if (walk) {
                performWalk(ar, validOIDs);
            } else {
                performGet(ar, validOIDs);
            }
            // Runs after submission, so the cycle's sent-query count rises once per block, not per
            // walked OID.
            onSent.run();
        } catch (Exception e) {
            log.error("", e);
            detailedLog.error("Unknown exception: ", e);
            // No callback will come for this block, e.g. one whose handle does not parse as an OID.
            latch.countDown();
        }
    }

    /**
     * Submits one WALK per OID that has a triplet. Each listener's interceptor adds its rows under
     * that triplet and releases one permit. A task on the common pool waits for validOIDs.size()
     * permits, merges the builders into the response and calls snmpCallback once for the whole
     * block.
     */
    private void performWalk(Agent.Response.Builder ar, List<String> validOIDs) {
        Semaphore semaphore = new Semaphore(0);
        Map<String, SNMP.Variables.Builder> builderMap = new TreeMap<>();
        for(String outerOid: validOIDs) {
            String triplet = findTriplet(outerOid);
            if (triplet == null) {
                continue;
            }
            SNMP.Query q = SNMP.Query.newBuilder()
                    .setType(SNMP.Query.Type.WALK)
                    .addOID(outerOid)
                    .build();
            SnmpWalkResponseListener listener = new SnmpWalkResponseListener(pollingConfiguration);
            listener.addInterceptor(oidV -> {
                oidV.forEach((innerOid, v) -> {
                    // END_OF_MIB_VIEW marks the end of the subtree and is not stored as data.
                    if (v.getValueCase() != SNMP.Variable.ValueCase.END_OF_MIB_VIEW) {
                        SNMP.Variables.Builder b = builderMap.computeIfAbsent(triplet, t -> SNMP.Variables.newBuilder());
                        // Each row keeps the OID it was returned with, so the walked instances can
                        // be told apart within one triplet.
                        b.addVariables(v.toBuilder().setOID(innerOid.toString()).build());
                    }
                });
                semaphore.release();
            });
            collector.submit(q, listener);
            queriesSent.increment();
        }
        CompletableFuture.runAsync(() -> {
            try {
                // Blocks a common-pool thread until every listener has released its permit.
                semaphore.acquire(validOIDs.size());
                builderMap.forEach((k, v) -> ar.putValues(k, v.build()));
                snmpCallback(ar);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
    }

    /**
     * Sends all valid OIDs of the block in one GET; the interceptor maps each returned OID back to
     * its triplet and sends the block's response once.
     */
    private void performGet(Agent.Response.Builder ar, List<String> validOIDs) {
        SNMP.Query q = SNMP.Query.newBuilder()
                .setType(SNMP.Query.Type.GET)
                .addAllOID(validOIDs)
                .build();
        SnmpGetResponseListener listener = new SnmpGetResponseListener(pollingConfiguration);
        listener.addInterceptor(oidV -> {
            oidV.forEach((oid, v) -> {
                String triplet = findTriplet(oid.toString());
                if (triplet != null) {
                    ar.putValues(triplet, SNMP.Variables.newBuilder().addVariables(v).build());
                }
            });

            // RTT is added only when the listener measured one; it is averaged over
            // responseCounter in the summary.
            if (! Double.isNaN(listener.snmpRtt)) {
                sumSnmpRttMs.addAndGet(listener.snmpRtt);
            }

            snmpCallback(ar);
        });
        collector.submit(q, listener);
        queriesSent.increment();
    }
}
