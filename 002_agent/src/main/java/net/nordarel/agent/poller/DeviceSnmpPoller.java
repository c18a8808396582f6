/*
 * Runs SNMP polling cycles for one device address. Each cycle puts the sorted request blocks into
 * a shared queue, followed by one stop block per sender. A fixed number of sender tasks on a
 * thread pool take the blocks, sleep until each block's time offset, and submit the block's OIDs
 * as one GET through the collector. Answers go to a MonitorSnmpQueryCallback that shares a
 * CountUpDownLatch with this poller, so the cycle can wait for pending responses until one second
 * before the next cycle. Start-of-cycle, device-summary and end-of-cycle messages go to a Kafka
 * topic keyed by address, and the completion function is called last.
 */
package net.nordarel.agent.poller;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.function.Function;

import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.MonitorSnmpQueryCallback;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;

public class DeviceSnmpPoller {
    
    /**
     * Named after the enclosing class, read from the first stack frame of the static initializer.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    /**
     * Receives the per-cycle trace messages; errors are written to both loggers.
     */
    private static final Logger detailedLog = Logger.getLogger("detailed");
    
    private final PollingCycleContext context;
    private final String address;
    private final SnmpQueryManager snmp;
    private final ExecutorService sendersThreadPool;
    private final int parallelism;
    /**
     * Shared by all senders of a cycle; cleared and refilled with request blocks plus stop blocks
     * at the start of each cycle.
     */
    private final BlockingDeque<ReqBlock> queue = new LinkedBlockingDeque<>();
    /**
     * Holds the senders started by sendAll; stop() cancels and clears them.
     */
    private final List<Future<?>> futures = Lists.newArrayList();
    private final AtomicBoolean stop = new AtomicBoolean(false);
    /**
     * Counts GETs actually submitted in the current cycle, one per block, so blocks without a
     * usable OID are not counted; reset in cycle() and reported in the device summary.
     */
    private final LongAdder queriesSent = new LongAdder();
    private final KafkaProducer<String, Object> responseKafkaProducer;

    private int cycleNumber;
    private long cycleTimeStamp;
    private SnmpCollector collector;
    private PollingConfiguration pollingConfiguration;
    private final MonitorSnmpQueryCallback callback;
    /**
     * Called with this poller at the end of every cycle(); its return value is ignored.
     */
    private final Function<DeviceSnmpPoller, Void> completionCallback;
    private final CountUpDownLatch latch = new CountUpDownLatch();
    
    DeviceSnmpPoller(PollingCycleContext context, SnmpQueryManager snmp, String address, ExecutorService sendersThreadPool,
                     int parallelism, KafkaProducer<String, Object> responseKafkaProducer, Function<DeviceSnmpPoller, Void> complete) {
        this.context = context;
        this.snmp = snmp;
        this.address = address;
        this.sendersThreadPool = sendersThreadPool;
        this.parallelism = parallelism;
        this.responseKafkaProducer = responseKafkaProducer;
        this.completionCallback = complete;
        this.callback = new MonitorSnmpQueryCallback(context, address, pollingConfiguration, this.responseKafkaProducer, latch);
        detailedLog.info(Utils.logPrefix(this, "Created device poller with parallelism=" + parallelism));
    }
    
    public String getAddress() {
        return address;
    }
    
    public int getCycleNumber() {
        return cycleNumber;
    }
    
    public void shutdown() {
        log.warn(Utils.logPrefix(this, "shutting down device poller"));
        stop();
    }
    
    /**
     * Senders blocked in queue.take() or Thread.sleep are interrupted by cancel(true), catch the
     * InterruptedException and leave their loop.
     */
    void stop() {
        stop.set(true);
        // Let the running senders finish their iteration.
        if (!queue.isEmpty()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        
        futures.forEach(f -> f.cancel(true));
        futures.clear();
    }
    
    /**
     * Blocking: runs on the caller's thread through the sender wait and the latch wait. Calls must
     * not overlap, because the cycle fields, queue and futures are shared unguarded.
     */
    public void cycle(int cycleNumber, long cycleTimeStamp, BulkRequest request, PollingConfigurationManager pollingConfMgr) {
        this.cycleNumber = cycleNumber;
        this.cycleTimeStamp = cycleTimeStamp;
        final int pollingIntervalMs = request.getPollingIntervalMs();
        // For example, a cycle timestamp of 10_000 with an interval of 60_000 gives 70_000, so the
        // waits in sendAll end near 69_000.
        final long endOfCycleTimeMs = cycleTimeStamp + pollingIntervalMs;
        
        // Old senders are cancelled before the queue is refilled, so they cannot take the new
        // cycle's blocks.
        stop();
        long cycleStartTimeMs = System.currentTimeMillis();
        queriesSent.reset();
    
        if (callback != null) {
            callback.beginCycle(cycleNumber, cycleTimeStamp);
        }
        
        // Cleared only after stop() has finished; while it is still set, new senders would exit at
        // once.
        stop.set(false);
        int numQueries = request.getRequests().size();
        detailedLog.info(Utils.commonLog(context, "POLLING",
                address + " : begin polling cycle, " + numQueries + " queries"
        ));
        
        // An unknown credentials name is logged, and the cycle still runs with the no-polling
        // configuration.
        try {
            pollingConfiguration = pollingConfMgr.getByName(request.getAccessCredentialsName());
        } catch (PollingConfigError e) {
            log.error("", e);
            detailedLog.error("", e);
            pollingConfiguration = PollingConfigurationManager.makeNoPollingConfig();
        }
        this.collector = new SnmpCollector(snmp, address, pollingConfiguration);
        collector.setRetries(request.getRetries());
        collector.setTimeout(request.getTimeoutMs());
        snmp.setMaxRepetitions(request.getMaxRepetitions());
        // The latch counts every query plus one per sender. Each sender counts down once when it
        // leaves on a stop block, so the wait in sendAll cannot succeed before all senders have
        // finished. The callback holds this same latch. Counts left from an earlier cycle
        // (unanswered queries, blocks cleared from the queue) are dropped first.
        latch.reset();
        latch.add(numQueries);
        latch.add(parallelism);
        
        queue.clear();
        // Sorts the request's own list in place with ReqBlock's natural ordering, and senders take
        // blocks in that order.
        Collections.sort(request.getRequests());
        queue.addAll(request.getRequests());
        // Each sender breaks after taking one stop block. With parallelism 4 and four stop blocks
        // at the tail, every sender ends once the real blocks are used up.
        for (int i = 0; i < parallelism; i++) {
            ReqBlock stopBlock = new ReqBlock();
            stopBlock.setBlockNum(1_000_000);   // special block number to mark the end of the list
            queue.add(stopBlock);
        }
        
        // Sent before any sender starts, so it precedes every response of this cycle on the topic.
        sendStartOfCycleMarker();
        
        detailedLog.info(Utils.commonLog(context,"POLLING",
                address + " : starting pollers for " + numQueries + " queries"));
        sendAll(endOfCycleTimeMs);

        // Measured from after stop(); it is negative when the cycle overran. For example, an
        // interval of 60_000 with sendAll returning 45_000 ms after the start gives 15_000.
        long freeTimeMs = cycleStartTimeMs + pollingIntervalMs - System.currentTimeMillis();
        sendDeviceSummary(freeTimeMs);

        sendEndOfCycleMarker();
        completionCallback.apply(this);
    }

    private void sendDeviceSummary(long freeTimeMs) {
        AgentResponse resp = AgentResponse.makeDeviceSummaryResponse();
        resp.setCycleNumber(cycleNumber);
        resp.setCycleTimestamp(cycleTimeStamp);
        resp.setAddress(address);
        resp.setNumQueries(queriesSent.intValue());
        resp.setLastContactTimeMs(callback.getLastContactTimeMs());
        resp.setLastSnmpRttMs(callback.getLastSnmpRttMs());
        resp.setResponseCounter(callback.getResponseCounter());
        resp.setTimeoutCounter(callback.getTimeoutCounter());
        resp.setFreeTimeMs(freeTimeMs);
        sendAgentResponse(resp);
    }

    private void sendAll(long endOfCycleTimeMs) {
        // New senders are submitted every cycle; futures is empty here because stop() cleared it.
        for (int i = 0; i < parallelism; i++) {
            futures.add(sendersThreadPool.submit(this::sender));
        }
        for (Future<?> future : futures) {
            // Recomputed per future against the same deadline; once the deadline is past, each get
            // waits 1 ms. A timed-out get does not cancel its sender, which runs until the next
            // stop().
            long timeToWait = endOfCycleTimeMs - System.currentTimeMillis() - 1000L;
            if (timeToWait < 0L) {
                timeToWait = 1L;
            }
            try {
                future.get(timeToWait, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                log.error("", e);
                detailedLog.error("", e);
            } catch (TimeoutException e) {
                log.error("Timeout waiting for the senders to finish sending queries");
                detailedLog.error("Timeout waiting for the senders to finish sending queries");
            }
        }
        
        // Now wait for completion of all pending responses until the start of next cycle (minus 1s)
        try {
            // The remaining time goes to the latch, so both waits together end about one second
            // before the next cycle.
            long timeToWait = endOfCycleTimeMs - System.currentTimeMillis() - 1000L;
            if (timeToWait < 0L) {
                timeToWait = 1L;
            }
            detailedLog.info(Utils.commonLog(context,"POLLING",
                    address + " : Waiting for the last responses to come back; pending queries: " + latch.getCount()
                    + "; wait time " + timeToWait + " ms"));
            // Returns true only if the count reached zero in time, meaning every query was
            // accounted for and every sender left on a stop block.
            boolean res = latch.await(timeToWait);
            if (res) {
                detailedLog.info(Utils.commonLog(context,"POLLING",
                        address + " : All responses collected: " + callback.getResponseCounter()));
            } else {
                log.warn(Utils.commonLog(context,"POLLING", address + " : timeout waiting for the latch"));
                detailedLog.warn(Utils.commonLog(context,"POLLING", address + " : timeout waiting for the latch"));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }

    }
    
    private void sender() {
        while (!stop.get()) {
            try {
                ReqBlock unit = queue.take();
                // A sender only counts down here, once for its own share of the latch; a real
                // block taken after stop is set is dropped without being sent.
                if (stop.get() || unit.getBlockNum() == 1_000_000) {
                    latch.countDown();
                    break;
                }
                long offset = unit.getTimeOffsetNs();
                // the cycle timestamp is in ms, the block offset in ns
                long deltaMs = cycleTimeStamp + offset / 1000000 - System.currentTimeMillis();
                if (deltaMs > 10) {
                    Thread.sleep(deltaMs);
                }
                try {
                    // Catching Throwable keeps one failing block from ending the sender, so the
                    // rest of the queue is still sent.
                    sendBatchQuery(unit, unit.getBlockNum());
                } catch (Throwable e) {
                    log.error("Unknown exception: ", e);
                    detailedLog.error("Unknown exception: ", e);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
    
    private void sendBatchQuery(ReqBlock block, int blockNum) {
        GetQuery get = new GetQuery();
        // Empty handles and OIDs that fail isValid are skipped without notice.
        for (String handle : block.getHandles()) {
            if (!handle.isEmpty()) {
                OID oid = new OID(handle);
                if (oid.isValid()) {
                    get.addOid(oid);
                }
            }
        }
        // A block with no usable OID is not sent; skipQuery is called instead, once for the block.
        if (!get.isEmpty()) {
            queriesSent.add(1);
            context.incrQueriesSent();
            collector.submit(get, callback);
        } else {
            callback.skipQuery();
        }
    }
    
    private void sendStartOfCycleMarker() {
        detailedLog.info(Utils.commonLog(context,"POLLING",address + " : send start-of-cycle marker"));
        AgentResponse resp = AgentResponse.makeStartOfCycleResponse();
        resp.setCycleNumber(cycleNumber);
        resp.setCycleTimestamp(cycleTimeStamp);
        resp.setAddress(address);
        sendAgentResponse(resp);
    }
    
    private void sendEndOfCycleMarker() {
        detailedLog.info(Utils.commonLog(context,"POLLING",address + " : send end-of-cycle marker"));
        AgentResponse resp = AgentResponse.makeEndOfCycleResponse();
        resp.setCycleNumber(cycleNumber);
        resp.setCycleTimestamp(cycleTimeStamp);
        resp.setAddress(address);
        sendAgentResponse(resp);
    }
    
    private void sendAgentResponse(AgentResponse resp) {
        // The region replaces the placeholder, so region "eu" gives "agent-response-eu";
        // Utils.topic combines this with the area name.
        String topic = Utils.topic(context.getAreaName(),
                "agent-response-{region}".replace("{region}", context.getRegion()));
        // Keying by address gives all of a device's messages the same key, so Kafka's default
        // partitioner keeps them in one partition and in send order.
        ProducerRecord<String, Object> record = new ProducerRecord<>(topic, address, resp);
        // The send is asynchronous and failures are only logged. The sent-message counter below
        // grows whether or not delivery succeeds.
        responseKafkaProducer.send(record, (metadata, exception) -> {
            if (exception != null) {
                log.error("Producer error, topic=" + metadata.topic(), exception);
            }
        });
        context.incrResponseMessagesSent();
    }
}
