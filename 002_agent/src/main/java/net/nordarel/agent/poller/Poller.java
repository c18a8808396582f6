/*
 * Drives polling cycle by cycle. Bulk requests arrive from a topic listener, are reassembled and
 * cached by device id, and a later StartToPoll for that device takes the cached request, or a
 * placeholder flagged MISSING, and runs it on a DevicePoller in a shared fork-join pool. The first
 * StartToPoll with a new cycle number resets the cycle under a lock, builds a fresh
 * PollingCycleContext and schedules waitForCompletion. That waiter blocks on a latch that each
 * submitted poll counts up and down, then sends ALLDONE and sweeps stale pollers. start must run
 * first, because receiveBulkRequest drops everything while not ready.
 */
package net.nordarel.agent.poller;

import com.google.common.collect.Sets;
import com.typesafe.config.Config;

import inet.ipaddr.AddressStringException;
import inet.ipaddr.IPAddress;
import inet.ipaddr.IPAddressString;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.commands.RemoteCommandExecutor;
import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.ResourceTracker;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.StartToPoll;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.watchdog.KafkaProducersMonitor;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.PartitionInfo;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Primary controller of device pollers.
 */
public class Poller {
    private final Logger log;
    private final SnmpQueryManager snmp;
    private final String uuid;
    private final String areaName;
    private final String region;

    private final ForkJoinPool executor;
    /**
     * Reusable pollers keyed by makeKey ("devId/address"). They survive across cycles until
     * sweeper or shutdown removes them.
     */
    private final Map<String, DevicePoller> devicePollers = new ConcurrentSkipListMap<>();

    private final KafkaProducer<Long, Serializable> responseKafkaProducer;

    private final PollingConfigurationManager pollingConfigurationManager;

    private final AtomicBoolean ready = new AtomicBoolean(false);
    private final AtomicBoolean stop = new AtomicBoolean(false);

    private int cycleNumber;
    private long cycleTimeStamp;
    private long localCycleStartTime = 0;
    /**
     * Lock that makes the compare-and-reset of cycleNumber in startPolling atomic, so that
     * concurrent StartToPoll messages for the same new cycle reset it only once.
     */
    private final Object cycleStartSentinel = new Object();
    /**
     * Replaced on every new cycle. Tasks receive it as an argument, so each one keeps the context
     * it was started with.
     */
    private PollingCycleContext context;

    /**
     * Addresses already handed to a poller in the current cycle. It is cleared on reset, and
     * repeated start commands for the same address are skipped. Its size feeds the numDevices
     * measurement.
     */
    private final Set<String> activePollers = new ConcurrentSkipListSet<>();

    private double freeTimeSec; // seconds left free after all work is done and before the cycle ends
    /**
     * Counted up once per submitted poll and down when that poll finishes. waitForCompletion waits
     * for it to reach zero.
     */
    private final CountUpDownLatch latch = new CountUpDownLatch();
    private final Measurements measurements;
    private final ResourceTracker resourceTracker;

    private final BulkRequestReassembler bulkRequestReassembler = new BulkRequestReassembler();
    /**
     * Holds the latest complete request per device id. It is overwritten by newer requests and not
     * cleared on reset, so a device keeps its last request across cycles.
     */
    private final Map<Integer, BulkRequest> bulkRequestCache = new ConcurrentSkipListMap<>();
    private long lastBulkRequestReceivedAtMs;

    private ForkJoinTask<?> task;

    /**
     * Both lags are in milliseconds relative to the cycle timestamp and are exported as seconds,
     * for example 2500 ms becomes 2.5.
     */
    private final AtomicLong lagAgentAllReceived = new AtomicLong(0);
    private final AtomicLong lastRequestReceivedAtMs = new AtomicLong(0);
    private final AtomicLong lagAgentAllSent = new AtomicLong(0);

    public Poller(String uuid, String areaName, String region, SnmpQueryManager snmp, KafkaProducer<Long, Serializable> responseKafkaProducer,
                  PollingConfigurationManager pollingConfigurationManager, Measurements measurements) {
        this.uuid = uuid;
        this.areaName = areaName;
        this.region = region;
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.responseKafkaProducer = responseKafkaProducer;
        this.measurements = measurements;
        this.resourceTracker = new ResourceTracker(measurements);

        this.log = LoggerFactory.getLogger(getClass().getName());
        // Parallelism is 1000, and the last argument enables async (FIFO) mode. Uncaught worker
        // exceptions are only logged. The same pool also runs waitForCompletion and is handed to
        // every DevicePoller.
        executor = new ForkJoinPool(
                1000,
                ForkJoinPool.defaultForkJoinWorkerThreadFactory,
                (t, e) -> log.error("Uncaught exception: ", e),
                true);

        KafkaProducersMonitor.getInstance().registerProducer("poller-response-producer", responseKafkaProducer);

        // Each measurable wraps a supplier, so it reads the current field value whenever
        // measurements are recorded.
        measurements.add(new BaseMeasurable<>("cycleNumber", "NetSpyGlass", () -> cycleNumber));
        measurements.add(new BaseMeasurable<>("numDevices", "NetSpyGlass", activePollers::size));
        measurements.add(new BaseMeasurable<>("numVars", "NetSpyGlass", this::getNumVars));
        measurements.add(new BaseMeasurable<>("freeTime", "NetSpyGlass", () -> freeTimeSec));

        measurements.add(new BaseMeasurable<>("lagAgentAllReceived", "NetSpyGlass", () -> lagAgentAllReceived.get() / 1000.0));
        measurements.add(new BaseMeasurable<>("lagAgentAllSent", "NetSpyGlass", () -> lagAgentAllSent.get() / 1000.0));
        measurements.add(new BaseMeasurable<>("lastBulkRequestReceivedAt", "NetSpyGlass", () -> lastBulkRequestReceivedAtMs));
    }

    public void start() {
        log.info("Starting Poller");
        RemoteCommandExecutor remoteCommandExecutor = RemoteCommandExecutor.getInstance();
        if (remoteCommandExecutor != null) {
            remoteCommandExecutor.register("find_agent", this::findAgent);
        }
        TopicListener topicListener = TopicListener.getInstance();
        topicListener.setBulkQueriesTableListener(this::receiveBulkRequest);
        topicListener.setStartPollingListener(this::startPolling);
        // Set last, so that bulk requests are accepted only after both listeners are wired.
        ready.set(true);
    }

    public void shutdown() {
        ready.set(false);
        stop.set(true);
        responseKafkaProducer.close();
        synchronized (devicePollers) {
            devicePollers.values().forEach(DevicePoller::shutdown);
            devicePollers.clear();
        }
        executor.shutdownNow();
    }

    private void startPolling(StartToPoll startToPoll) {

        // ignore start to poll commands with too old cycle timestamps.
        long cutOffTime = System.currentTimeMillis() - 30000;
        if (startToPoll.getCycleTimeStamp() < cutOffTime) {
            log.info(Utils.commonLog(startToPoll.getCycleNumber(),
                    startToPoll.getCycleTimeStamp(), "RECV",
                    "old timestamp=" + startToPoll.getCycleTimeStamp()));
            return;
        }

        synchronized (cycleStartSentinel) {
            // If we get StartToPoll command and our current cycle number is the same as in the received
            // StartToPoll command, then it's a repeated START cycle command and the cycle is not reset.
            if (startToPoll.getCycleNumber() != cycleNumber) {
                resetForNewCycle(startToPoll.getCycleNumber(), startToPoll.getCycleTimeStamp(),
                        startToPoll.getPollingIntervalMs());
            }
        }

        Set<DevicePoller.BulkReqFlags> flags = Sets.newHashSet();

        BulkRequest bulkRequest = bulkRequestCache.get(startToPoll.getDevId());
        if (bulkRequest == null) {
            log.info(Utils.commonLog(startToPoll.getCycleNumber(),
                    startToPoll.getCycleTimeStamp(), "RECV",
                    "missing bulk request for the device: stp devId=" + startToPoll.getDevId() + ", bulk requests cache size=" + bulkRequestCache.size()));
            bulkRequest = BulkRequest.makeMissingRequest(startToPoll.getDevId(), startToPoll.getAddress());
            flags.add(DevicePoller.BulkReqFlags.MISSING);
        }
        // A cached request may come from an earlier cycle, so it is restamped with the current
        // cycle before polling.
        bulkRequest.setCycleNumber(startToPoll.getCycleNumber());
        bulkRequest.setCycleTimeStamp(startToPoll.getCycleTimeStamp());

        executeBulkRequest(context, bulkRequest, flags);
    }

    private void receiveBulkRequest(BulkRequest request) {

        if (!ready.get()) {
            return;
        }

        try {
            // Requests can arrive in parts. Only a fully reassembled request, as reported by
            // isRequestReady and returned non-null by take, enters the cache.
            bulkRequestReassembler.receive(request);

            long bulkRequestId = request.getId();
            if (bulkRequestReassembler.isRequestReady(bulkRequestId)) {
                BulkRequest br = bulkRequestReassembler.take(bulkRequestId);
                if (br != null) {
                    bulkRequestCache.put(br.getDevId(), br);
                    lastBulkRequestReceivedAtMs = System.currentTimeMillis();
                    log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "RECV", "bulk request reassembled: req devId=" + br.getDevId() + ", " + br.essential()));
                }
            }
            // Updated for every part, even incomplete ones. waitForCompletion turns it into
            // lagAgentAllReceived.
            lastRequestReceivedAtMs.set(System.currentTimeMillis());
        } catch (Exception e) {
            log.error("", e);
        }
    }

    private void executeBulkRequest(PollingCycleContext context, BulkRequest request, Set<DevicePoller.BulkReqFlags> flags) {

        if (context == null) {
            // no start to poll received yet, no context yet
            log.error("context==null");
            return;
        }

        // will be submitted to a device poller for polling
        if (!flags.isEmpty()) {
            log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "RECV",
                    "bulk request with flags: req devId=" + request.getDevId() + " flags=" + flags));
        }
        // Counted before address validation, so requests with rejected addresses are still
        // included.
        context.getUpToDateRequestsCount().increment();

        String address = request.getAddress();
        IPAddressString ias = new IPAddressString(address);
        try {
            ias.validate();
        } catch (AddressStringException e) {
            log.error("Invalid ip address: " + address);
            return;
        }
        if (!ias.isValid() || !validate(ias.getHostAddress())) {
            log.error("Invalid ip address: " + address);
            return;
        }

        // A second request for the same address in this cycle is ignored, even if it carries a
        // different device id.
        if (activePollers.contains(address)) {
            return;
        }

        DevicePoller poller = getOrCreateDevicePoller(request, flags);
        if (poller == null) {
            return;
        }

        // Raised before submitting, so the waiter cannot see zero while this poll is still
        // pending.
        latch.countUp();

        task = executor.submit(() -> {
            poller.execute(context, flags, System.currentTimeMillis());
            latch.countDown();
        });
    }

    /**
     * Records resource and general measurements for the finished cycle before switching the cycle
     * fields and context. A cycle started locally at 1000000 ms with a 60000 ms interval ends at
     * 1060000 ms.
     */
    private void resetForNewCycle(int cn, long ct, long pollingIntervalMs) {

        MonitoringDataEmulator.getInstance().setPollingIntervalMs(pollingIntervalMs);
        resourceTracker.record();

        lastRequestReceivedAtMs.set(0);

        cycleNumber = cn;
        cycleTimeStamp = ct;
        localCycleStartTime = System.currentTimeMillis();
        log.info(Utils.commonLog(cycleNumber, cycleTimeStamp, "HEARTBEAT", "-------------------- " + bulkRequestReassembler.report()));

        measurements.record();
        
        context = new PollingCycleContext(areaName, uuid, region);
        // reset zeroes the end time, so setCycleEndTimeMs must come after it, as it does below.
        context.reset(cycleNumber, cycleTimeStamp);
        context.setPollingIntervalMs(pollingIntervalMs);

        // Configuration is reloaded on every new cycle, so polling settings change only at cycle
        // boundaries.
        Config config = ConfigManager.load();
        pollingConfigurationManager.readFromConfig(config);

        long cycleEndTime = localCycleStartTime + pollingIntervalMs;
        context.setCycleEndTimeMs(cycleEndTime);
        activePollers.clear();

        latch.reset();

        // Starts the waiter for this cycle's context on the shared pool.
        executor.submit(() -> {
            waitForCompletion(context);
        });
    }

    @Nullable
    private CmdResp findAgent(AgentCommand q) {
        List<String> args = q.getArgs();
        if (args.isEmpty()) {
            return CmdResp.errorResponse(uuid, q.getId(),
                    "snmp command error: argument list can not be empty");
        }
        String address = q.getArgs().get(0);
        if (address == null || address.isEmpty()) {
            return null;
        }
        for (DevicePoller poller : devicePollers.values()) {
            if (poller.getAddress().equals(address)) {
                CmdResp resp = new CmdResp(uuid, q.getId());
                resp.setAgent(Utils.getMyName());
                resp.setAgentAddress(Utils.getHostAddress());
                resp.setExitStatus(0);
                resp.setStatus(CmdResp.STATUS.OK);
                resp.setCompleted(true);
                resp.appendTextLineResponse("ok");
                return resp;
            }
        }
        return null;
    }

    private boolean validate(IPAddress address) {
        if (address == null) {
            return false;
        }
        if (address.isZero()) {
            return false;
        }
        if (address.isLoopback()) {
            return false;
        }
        if (address.isMulticast()) {
            return false;
        }
        return true;
    }

    @Nullable
    private DevicePoller getOrCreateDevicePoller(BulkRequest request, Set<DevicePoller.BulkReqFlags> flags) {

        String address = request.getAddress();
        int devId = request.getDevId();

        String key = makeKey(devId, address);
        try {
            DevicePoller poller;
            if (flags.contains(DevicePoller.BulkReqFlags.MISSING)) {
                poller = new MissingDevicePoller(uuid, snmp, devId, address, pollingConfigurationManager,
                        responseKafkaProducer, executor);
            } else {
                poller = devicePollers.computeIfAbsent(key,
                        k -> new DevicePoller(uuid, snmp, devId, address, pollingConfigurationManager,
                                responseKafkaProducer, executor));
            }
            activePollers.add(address);
            poller.prepareForCycle(request);
            return poller;
        } catch (Exception e) {
            log.error("", e);
            return null;
        }
    }

    private void waitForCompletion(PollingCycleContext context) {
        // First sleeps 7 s. It then waits until 2 s before the cycle end. For a 60 s interval,
        // that is about 51000 ms after the sleep. An unset end time of 0 means a 10 s wait, and a
        // negative wait is raised to 1 ms.
        long cycleEndTimeMs = context.getCycleEndTimeMs();
        try {
            Thread.sleep(7_000);

            // we calculate poller timeout based on the cycle end time, individual time-out timers
            // are handled in individual device pollers.
            long timeToWait = cycleEndTimeMs > 0 ? (cycleEndTimeMs - System.currentTimeMillis() - 2000) : 10_000;
            if (timeToWait < 0) {
                timeToWait = 1;
            }

            lagAgentAllReceived.set(lastRequestReceivedAtMs.get() - context.getCycleTimestamp());

            log.warn(Utils.commonLog(context, "POLLING", "waiting for all device pollers to finish"));
            boolean res = latch.await(timeToWait);
            log.info(Utils.commonLog(context, "POLLING", res ? "All responses collected" : "timeout, latch=" + latch.getCount()));
            // On timeout, only the task currently held in the task field is cancelled.
            if (!res && task != null) {
                // cancel the thread in the executor
                task.cancel(true);
                task = null;
            }

            // Negative when the cycle end has already passed.
            freeTimeSec = (cycleEndTimeMs - System.currentTimeMillis()) / 1000.0;
            log.info(Utils.commonLog(context, "END CYCLE", "pollers (active/total): " + activePollers.size() + "/" + devicePollers.size() +
                    ", snmp sent/rcvd=" + context.getQueriesSent() + "/" + context.getResponsesReceived() +
                    ", soc/eoc=" + context.getSocNumber().intValue() + "/" + context.getEocNumber().intValue() +
                    ", free time=" + freeTimeSec + " sec, threads: " + executor.getPoolSize() + "/" + executor.getActiveThreadCount()));
            sendAllDone(context);
            sweeper();

            lagAgentAllSent.set(System.currentTimeMillis() - context.getCycleTimestamp());

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            log.info(Utils.commonLog(context, "POLLING", "wait interrupted"));
        } catch (Exception e) {
            log.error(Utils.commonLog(context, "POLLING", e.getMessage()));
            log.error("", e);
        }
    }

    private void sendAllDone(PollingCycleContext context) {
        // ALLDONE is marked with device id 0 and a nanoTime request id. One record goes to every
        // partition of the response topic, but the sent counter rises only once per call.
        AgentResponse resp = AgentResponse.makeAllDoneResponse();
        resp.setRequestId(System.nanoTime());
        resp.setRequestUpdatedAt(0);
        resp.setCycleNumber(context.getCycleNumber());
        resp.setCycleTimestamp(context.getCycleTimestamp());
        resp.setDevId(0);

        // send context.ALLDONE
        if (Utils.getDebugLevel() > 0) {
            log.info(Utils.commonLog(context, "POLLING", "sending ALLDONE"));
        }

        List<PartitionInfo> partitions = responseKafkaProducer.partitionsFor(context.getResponseTopic());
        for (PartitionInfo pi : partitions) {
            ProducerRecord<Long, Serializable> record = resp.makeRecord(context, pi.partition());
            responseKafkaProducer.send(record, KafkaProducerFactory::onCompletion);
        }
        context.incrResponseMessagesSent();
    }

    private String makeKey(int devId, String address) {
        return String.valueOf(devId) + '/' + address;
    }

    /**
     * Removal goes through the map's key-set iterator. A normal poller is destroyed once its
     * latest cycle falls more than five behind. With current cycle 100, a poller last used in 94
     * is removed and one used in 95 is kept.
     */
    private void sweeper() {
        Iterator<String> iterator = devicePollers.keySet().iterator();
        while (iterator.hasNext()) {
            DevicePoller devicePoller = devicePollers.get(iterator.next());

            // special poller for missing requests will be destroyed on every cycle
            if (devicePoller instanceof MissingDevicePoller) {
                devicePoller.shutdown();
                iterator.remove();
                continue;
            }

            // normal poller
            if (devicePoller.getLatestCycleNumber() < this.cycleNumber - 5) {
                log.warn("Destroying stale device poller for " + devicePoller.getAddress());
                devicePoller.shutdown();
                iterator.remove();
            }
        }
    }

    private int getNumVars() {
        // Sums as long, then narrows to int for the measurement.
        return (int) devicePollers.values().stream().mapToLong(DevicePoller::getNumVars).sum();
    }
}
