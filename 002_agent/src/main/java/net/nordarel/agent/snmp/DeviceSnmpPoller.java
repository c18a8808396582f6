/*
 * Polls one device in timed cycles and reports per-cycle statistics. startCycle stops the previous
 * cycle's tasks, resets the counters and the cycle start time, and resolves the polling
 * configuration. It then fills a shared deque with the sorted request blocks followed by one
 * sentinel block per sender. Sender tasks drain the deque, wait for each block's time offset and
 * submit one GET query per block to the collector. A separate finish task waits on the shared
 * callback, then fills in the device stats, publishes them to Kafka and invokes the completion
 * callback, unless the stop flag was raised first.
 */
package net.nordarel.agent.snmp;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.poller.responses.AgentDeviceStats;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;

public class DeviceSnmpPoller {
    /**
     * The first stack frame of a Throwable created here belongs to this class, so the logger is
     * named after it.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final String areaName;
    private final String address;
    private final SnmpQueryManager snmp;
    private final ExecutorService sendersThreadPool;
    private final int parallelism;
    /**
     * Filled by startCycle and drained concurrently by every sender; blocks numbered 1000000 are
     * sentinels that end a sender.
     */
    private final BlockingDeque<ReqBlock> queue = new LinkedBlockingDeque<>();
    /**
     * Holds the sender tasks and the finish task of the current cycle, so a new cycle or shutdown
     * can cancel all of them.
     */
    private final List<Future<?>> futures = Lists.newArrayList();
    /**
     * When true, senders exit their loop and finish returns without publishing; only startCycle
     * clears it, after the old tasks are cancelled.
     */
    private final AtomicBoolean stop = new AtomicBoolean(false);
    private final LongAdder queriesSent = new LongAdder();  // queries sent
    private final LongAdder responsesReceived = new LongAdder(); // responses received
    /**
     * A single instance reused across cycles, written by finish and by every sender, and handed to
     * Kafka and the completion callback.
     */
    private final AgentDeviceStats deviceStats = new AgentDeviceStats();
    private final KafkaProducer<String, Object> responseKafkaProducer;
    private int cycleNumber;
    private long cycleTimeStamp = 0;
    /**
     * Monotonic base for block offsets and free time, set by resetCounters at each cycle start.
     */
    private long cycleStartTimeNanos = 0;
    private BulkRequest request = null;
    private SnmpCollector collector = null;
    private PollingConfiguration pollingConfiguration = null;
    private MonitorSnmpQueryCallback callback = null;
    private Function<AgentDeviceStats, Void> completionCallback;


    public DeviceSnmpPoller(
            String areaName,
            SnmpQueryManager snmp,
            String address,
            ExecutorService sendersThreadPool,
            int parallelism,
            KafkaProducer<String, Object> responseKafkaProducer,
            Function<AgentDeviceStats, Void> complete)
    {
        this.areaName = areaName;
        this.snmp = snmp;
        this.address = address;
        this.sendersThreadPool = sendersThreadPool;
        this.parallelism = parallelism;
        this.responseKafkaProducer = responseKafkaProducer;
        this.completionCallback = complete;

        // One callback serves every query of every cycle; finish reads its response, timeout and
        // contact counters.
        callback = new MonitorSnmpQueryCallback(areaName, address, pollingConfiguration, this.responseKafkaProducer);

        deviceStats.setAddress(address);

        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.logPrefix(this, "Created device poller with parallelism=" + parallelism));
        }
    }

    public String getAddress() {
        return address;
    }

    public int getCycleNumber() {
        return cycleNumber;
    }

    public void shutdown() {

        if (Utils.getDebugLevel() > 0) {
            log.warn(Utils.logPrefix(this, "shutting down device poller"));
        }

        stopRunningSenders();

        sendersThreadPool.shutdownNow();
    }

    private void stopRunningSenders() {
        stop.set(true);
        // A non-empty queue means senders may still be busy, so they get one second to see the
        // flag before being cancelled.
        if (!queue.isEmpty()) {
            try {
                Thread.sleep(1000); // wait 1 second before cancelling the senders
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // cancel(true) interrupts tasks blocked in take() or sleep(), which breaks the sender loop
        // through InterruptedException.
        futures.forEach(f -> {f.cancel(true);});
        futures.clear();
    }

    public void startCycle(
            BulkRequest request,
            PollingConfigurationManager pollingConfMgr)
    {
        this.cycleNumber = request.getCycleNumber();
        this.cycleTimeStamp = request.getCycleTimeStamp();

        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "POLLING",
                    "  " + address + ": begin polling cycle"));
        }

        // Must come before stop is cleared, otherwise old senders would keep taking blocks from
        // the refilled queue.
        stopRunningSenders();

        resetCounters();

        stop.set(false);

        deviceStats.setCycleNumber(cycleNumber);
        deviceStats.setCycleTimestamp(cycleTimeStamp);

        this.request = request;

        try {
            // If the credentials name fails to resolve, the error is logged and a no-polling
            // configuration is used, so the cycle still runs.
            this.pollingConfiguration = pollingConfMgr.getByName(request.getAccessCredentialsName());
        } catch (PollingConfigError e) {
            log.error("", e);
            this.pollingConfiguration = PollingConfigurationManager.makeNoPollingConfig();
        }

        collector = new SnmpCollector(snmp, address, pollingConfiguration);
        collector.setRetries(request.getRetries());
        collector.setTimeout(request.getTimeoutMs());
        snmp.setMaxRepetitions(request.getMaxRepetitions());

        // add blocks to the queue; the queue should be empty at this point, but..
        queue.clear();
        // Sorts the request's own list in place by ReqBlock's natural order, and senders take
        // blocks in that order.
        Collections.sort(request.getRequests());
        queue.addAll(request.getRequests());

        // one stop block per sender so each of them ends after the real blocks
        for (int i=0; i<parallelism; i++) {
            ReqBlock stopBlock = new ReqBlock();
            stopBlock.setBlockNum(1000000);
            queue.add(stopBlock);
        }

        for (int i=0; i<parallelism; i++) {
            futures.add(sendersThreadPool.submit(this::sender));
        }

        // Tracked alongside the senders, so stopping a cycle cancels the wait as well.
        futures.add(sendersThreadPool.submit(this::finish));
    }

    private void finish() {
        boolean res = false;

        try {
            // wait for all responses to arrive, but not longer than timeout * (retries + 1), the
            // first try and every retry
            res = callback.waitForCompletion(request.getTimeoutMs() * (request.getRetries() + 1));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "POLLING",
                    "  " + address + " : " + (res ? "All responses collected" : "timeout")));
        }

        // if the senders were stopped, finish here
        if (stop.get()) {
            return;
        }

        // Gather stats from the counters and the callback
        responsesReceived.add(callback.getResponseCounter());
        deviceStats.setLastContactTimeMs(callback.getLastContactTimeMs());
        deviceStats.setLastSnmpRttMs(callback.getLastSnmpRttMs());
        deviceStats.setTimeoutCounter(callback.getTimeoutCounter());

        deviceStats.setNumQueries(queriesSent.intValue());
        deviceStats.setResponseCounter(responsesReceived.intValue());

        // send device stats to kafka
        String topic = Utils.topic(areaName, "device-stats-response-all");
        // Keyed by device address; the send callback only logs failures and does not retry.
        ProducerRecord<String, Object> record = new ProducerRecord<>(topic, address, deviceStats);
        responseKafkaProducer.send(record, (metadata, exception) -> {
            if (exception != null) {
                log.error("Producer error: topic=" + topic, exception);
            }
        });

        // Reached only when the cycle was not stopped; the returned value is ignored.
        completionCallback.apply(deviceStats);
    }

    private void sender() {

        // each sender takes blocks from the shared queue until it gets a stop block
        // or the senders are stopped
        while (!stop.get()) {

            try {
                ReqBlock unit = queue.take();
                // Checks stop again after take, because the flag can be raised while this thread
                // is blocked waiting.
                if (stop.get() || unit.getBlockNum() == 1000000) {
                    break;
                }

                long offset = unit.getTimeOffsetNs(); // offset in nanos from the cycle start time
                // Offset 500 ms with 200 ms already elapsed gives deltaMs 300 and a 300 ms sleep;
                // 10 ms or less, or a late block, is sent at once.
                long deltaMs = (cycleStartTimeNanos + offset - System.nanoTime()) / 1000000; // delta in ms
                if (deltaMs > 10) {
                    Thread.sleep(deltaMs);
                }

                // Catching Throwable keeps one bad block from ending this sender and stranding the
                // blocks behind it.
                try {
                    sendBatchQuery(unit, unit.getBlockNum());

                } catch (Throwable e) {
                    log.error("Unknown exception: ", e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // Every exiting sender writes this, so the last one to exit wins. With a 60000 ms interval
        // and an exit 45 s after start it is 15000 ms, and it goes negative on overrun.
        long freeTimeNs = cycleStartTimeNanos + request.getPollingIntervalMs()*1000000 - System.nanoTime();
        deviceStats.setFreeTimeMs(freeTimeNs / 1000000);
    }

    private void resetCounters() {
        this.cycleStartTimeNanos = System.nanoTime();
        this.queriesSent.reset();
        this.responsesReceived.reset();
        // Guards against a missing callback before the counters of the last cycle are cleared.
        if (this.callback != null) {
            this.callback.resetCounters();
        }
    }

    private void sendBatchQuery(ReqBlock block, int blockNum) {
        GetQuery get = new GetQuery();
        // Empty handles and handles that do not parse to a valid OID are dropped, so a block may
        // yield no OIDs at all.
        for (String handle : block.getHandles()) {
            if (!handle.isEmpty()) {
                OID oid = new OID(handle);
                if (oid.isValid()) {
                    get.addOid(oid);
                }
            }
        }
        if (!get.isEmpty()) {
            queriesSent.add(1);
            collector.submit(get, callback);
        }
        else {
            // A block with no usable OIDs sends nothing, and the callback is told so instead of
            // receiving a query.
            callback.skipQuery();
        }
    }
}
