/*
 * Runs one polling cycle for a single device and streams the results to Kafka. prepareForCycle
 * stores the BulkRequest and resets the shared latch and counters. execute then sends a start
 * marker, hands ICMP blocks to an fping monitor, and queues the remaining blocks, sorted by block
 * number, for a fixed number of sender tasks on the ForkJoinPool. Each sender uses its own pooled
 * callback, and replies reach Kafka through snmpCallback. Replies, failed sends and the fping
 * callback count the latch down; execute waits on it until shortly before the cycle ends, then
 * sends a device summary and an end marker.
 */
package net.nordarel.agent.poller;

import com.google.common.collect.Lists;
import com.typesafe.config.Config;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.LongAdder;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.CountUpDownLatch;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.emulator.MonitoringDataEmulator;
import net.nordarel.agent.fping.SingleHostFPingMonitor;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.requests.BulkRequest;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.MonitorSnmpQueryCallback;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class DevicePoller extends SequentialResponseGenerator {
	private final Logger log = LoggerFactory.getLogger(getClass().getName());
	private final Logger detailedLog = LoggerFactory.getLogger(getClass().getName() + "-detailed", "detailed.log");

	private final String uuid;
	protected final int devId;
	private final SnmpQueryManager snmp;
	private final PollingConfigurationManager pollingConfMgr;

	enum BulkReqFlags {
		MISSING
	}

	/**
	 * Set by prepareForCycle and shutdown, and cleared at the start of execute before any sender
	 * is submitted; sender loops check it before each block, so setting it makes them return after
	 * the block in hand.
	 */
	private  final AtomicBoolean stop = new AtomicBoolean(false);
	private final AtomicBoolean ready = new AtomicBoolean(false);
	/**
	 * Counts GetQuery submissions in the current cycle, meaning blocks that yielded at least one
	 * valid OID; zeroed by prepareForCycle and reported as numQueries in the device summary.
	 */
	private final LongAdder queriesSent = new LongAdder();

	private final ForkJoinPool executor;

	private int latestCycleNumber;

	BulkRequest request;
	private SnmpCollector collector;
	private PollingConfiguration pollingConfiguration;
	/**
	 * One callback per sender task; sendAllSnmp hands callback i to sender i, and the summary sums
	 * their per-callback counters.
	 */
	private final List<MonitorSnmpQueryCallback> pooledCallbacks = Lists.newArrayList();

	private SingleHostFPingMonitor fping = null;

	/**
	 * Outstanding work in the cycle: one count per queued SNMP block plus one per fping monitor;
	 * execute waits for it to reach zero.
	 */
	private final CountUpDownLatch latch = new CountUpDownLatch();

	DevicePoller(String uuid, SnmpQueryManager snmp, int devId, String address,
				 PollingConfigurationManager pollingConfMgr, KafkaProducer<Long, Serializable> responseKafkaProducer, ForkJoinPool executor)
	{
		super(address, devId, responseKafkaProducer);

		this.uuid = uuid;
		this.snmp = snmp;
		this.devId = devId;
		this.pollingConfMgr = pollingConfMgr;
		this.executor = executor;

		int parallelism = getParallelism();

		detailedLog.info(Utils.logPrefix(this,"Created device poller with parallelism=" + parallelism));

		// one callback per sender thread
		if (pooledCallbacks.isEmpty()) {
			// Builds exactly getParallelism() callbacks, because sendAllSnmp indexes this list
			// from 0 up to that same count.
			for (int i = 0; i < parallelism; i++) {
				MonitorSnmpQueryCallback callback = new MonitorSnmpQueryCallback(devId, address,
						pollingConfiguration, latch, this::snmpCallback);
				pooledCallbacks.add(callback);
			}
		}
	}

	public BulkRequest getRequest() {
		return request;
	}

	/**
	 * Runs for each SNMP reply: stamps it with this cycle's requestId and the request's update
	 * time, sends it to Kafka without waiting, and releases one latch count.
	 */
	private Void snmpCallback(PollingCycleContext context, AgentResponse response) {
		if (Utils.getDebugLevel() > 0) {
			detailedLog.info(Utils.commonLog(context, "POLLING",address + ", devId=" + request.getDevId() + " : snmp callback, latch=" + latch.getCount()));
		}
		response.setRequestId(requestId);
		response.setRequestUpdatedAt(request.getUpdatedAt());
		responseKafkaProducer.send(response.makeRecord(context),
				KafkaProducerFactory::onCompletion);
		latch.countDown();
		return null;
	}

	/**
	 * Fired when the fping monitor finishes; it only releases the count that startIcmp added,
	 * since the monitor publishes its own results.
	 */
	private Void fpingMonitorCallback(PollingCycleContext context) {
		if (Utils.getDebugLevel() > 0) {
			detailedLog.info(Utils.commonLog(context, "POLLING",address + ", devId=" + request.getDevId() + " : fping callback, latch=" + latch.getCount()));
		}
		latch.countDown();
		return null;
	}

	int getLatestCycleNumber() {
		return latestCycleNumber;
	}


	/**
	 * shutdownNow cancels tasks on the executor this poller was given; stop then makes any sender
	 * loop still running return after its current block.
	 */
	public void shutdown() {
		executor.shutdownNow();
		log.warn(Utils.logPrefix(this, "shutting down device poller"));
		stop();
	}

	private void stop() {
		stop.set(true);
	}

	/**
	 * Must be called before execute: it stores the request that every later method reads, sets
	 * stop so loops left from an earlier cycle exit, and zeroes the latch, the query counter and
	 * the parent's state.
	 */
	void prepareForCycle(BulkRequest request) {
		this.request = request;
		stop();

		latch.reset();
		queriesSent.reset();
		super.reset();

		ready.set(true);
	}

	void execute(PollingCycleContext context, Set<BulkReqFlags> flags, long submitted) {

		latestCycleNumber = context.getCycleNumber();
		// A fresh id for each cycle; replies, emulated responses and the summary all carry it, so
		// one cycle's records share the same id.
		requestId = System.nanoTime();
		//reset callbacks
		for (MonitorSnmpQueryCallback callback : pooledCallbacks) {
			callback.beginCycle(context, request);
		}

		// Cleared before any sender is submitted; if it stayed set from prepareForCycle, every
		// sender would return without sending.
		stop.set(false);
		final Deque<ReqBlock> requestBlocks = request.getRequests();
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		String submittedStr =  dateFormat.format(submitted);

		// Both counts feed only the log line below.
		long icmpQueries = requestBlocks.stream()
				.flatMap(req -> req.getHandles().keySet().stream())
				.filter(this::isIcmp)
				.count();

		long snmpQueries = requestBlocks.stream()
				.flatMap(req -> req.getHandles().keySet().stream())
				.filter(this::isNotIcmp)
				.count();

		detailedLog.info(Utils.commonLog(context, "POLLING",
				address + ", devId=" + request.getDevId()
						+ ", begin polling cycle"
						+ ", queries icmp/snmp=" + icmpQueries + "/" + snmpQueries
						+ " flags=" + flags
						+ " task_submitted=" + submittedStr));

		try {
			// If the credentials cannot be resolved, the cycle still runs with the no-polling
			// configuration instead of aborting.
			pollingConfiguration = pollingConfMgr.getByName(request.getAccessCredentialsName());
		} catch (PollingConfigError e) {
			log.error("", e);
			detailedLog.error("", e);
			pollingConfiguration = PollingConfigurationManager.makeNoPollingConfig();
		}

		//Create high level collector for the device
		collector = new SnmpCollector(snmp, address, pollingConfiguration);
		collector.setRetries(request.getRetries());
		collector.setTimeout(request.getTimeoutMs());
		// Max repetitions is set on the SnmpQueryManager instance, not on the collector built for
		// this cycle.
		snmp.setMaxRepetitions(request.getMaxRepetitions());

		//Start polling cycle (sending StartOfCycle to the output Kafka stream)
		sendStartOfCycleMarker(context);

		//Iterate through all request blocks and send ICMP queries
		for (ReqBlock rb : requestBlocks) {
			// Skip no-op requests
			if (rb.getHandles().isEmpty())
				continue;
			if (!rb.hasIcmp())
				continue;
			startIcmp(context, rb);
		}

		// Iterate through all requests blocks (skipping over ICMP requests)
		// and populate pending queue, then start sender threads
		LinkedBlockingDeque<ReqBlock> queuedReqBlocks = new LinkedBlockingDeque<>();
		// Drops blocks whose handles all carry the internal monitoring prefix; allMatch is true on
		// an empty map, so blocks with no handles are dropped too and never add to the latch.
		final Stream<ReqBlock> filtered = request.getRequests().stream()
				.filter(rb -> !rb.getHandles().keySet().stream()
						.allMatch(oid -> oid.startsWith(Constants.nordaRelInternalMonitoringOids)));
		final Stream<ReqBlock> sorted = filtered.sorted(Comparator.comparingInt(ReqBlock::getBlockNum));
		sorted.collect(Collectors.toCollection(() -> queuedReqBlocks));

		int count = queuedReqBlocks.size();
		// Raised by the full block count before any sender starts, so the await cannot see zero
		// while blocks are still unanswered.
		latch.add(count);
		sendAllSnmp(context, queuedReqBlocks);
		// All SNMP and ICMP requests queued - wait for reply

		//wait for all responses
		//all responses are sent directly to Kafka by the callback
		long endOfCycleTimeMs = context.getCycleStartTimeMsLocal() + context.getPollingIntervalMs();
		try {
			//give it 10 second margin
			long timeToWait = endOfCycleTimeMs - System.currentTimeMillis() - 10*1000;
			//if already too late - give it 1ms
			if (timeToWait < 0) {
				timeToWait = 1;
			}

			boolean res;
			detailedLog.info(Utils.commonLog(context, "POLLING",
					address + ", devId=" + request.getDevId()
					+ " : Waiting for the last responses to come back; pending queries="
					+ latch.getCount()
					+ "; wait time "
					+ timeToWait
					+ " ms"));
			// False means the time ran out with counts still pending; that outcome is reported as
			// agentTimeout in the summary.
			res = latch.await(timeToWait);
			long sumResponseCounter = pooledCallbacks.stream()
					.mapToLong(MonitorSnmpQueryCallback::getResponseCounter)
					.sum();
			if (res) {
				if (Utils.getDebugLevel() > 0) {
					detailedLog.info(Utils.commonLog(context, "POLLING", address + ", devId=" + request.getDevId() + " :"
							+ " All responses collected: " + sumResponseCounter));
				}
			} else {
				String msg = address + ", devId=" + request.getDevId() + " : timeout waiting for the latch, latch="
						+ latch.getCount()
						+ ", fping.running()=" +  (fping != null && fping.running());
				log.warn(Utils.commonLog(context, "POLLING", msg));
				detailedLog.warn(Utils.commonLog(context, "POLLING", msg));
			}

			// Goes negative when the cycle has already overrun its interval.
			long freeTimeMs = endOfCycleTimeMs - System.currentTimeMillis();

			sendDeviceSummary(context, freeTimeMs, pooledCallbacks, flags, !res);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		// Outside the try, so the end marker is sent even when the wait was interrupted.
		sendEndOfCycleMarker(context);
	}

	private boolean isIcmp(String oid) {
		return oid.startsWith(Constants.icmpOids);
	}
	private boolean isNotIcmp(String oid) {
		return !isIcmp(oid);
	}

	/**
	 * Counts every handle in every block, including ICMP and internal ones, plus the vars of the
	 * monitor built by the latest startIcmp.
	 */
	int getNumVars() {
		Deque<ReqBlock> requestBlocks = request.getRequests();
		int numVars = (int)requestBlocks.stream()
				.mapToLong(rb -> rb.getHandles().size()).sum();
		if (fping != null) {
			numVars += fping.getNumVars();
		}
		return numVars;
	}

	private void startIcmp(PollingCycleContext context, ReqBlock icmpRequest) {
		fping = new SingleHostFPingMonitor(request.getId(), request.getUpdatedAt(),
				devId, address, icmpRequest, responseKafkaProducer,
				this::fpingMonitorCallback);
		// Each ICMP block reloads the config and builds a new monitor; with several ICMP blocks
		// the field ends up holding the last one.
		Config config = ConfigManager.load();
		fping.reconfigure(config);
		fping.setFpingArgsStr(icmpRequest.getParameters());

		// Counted up before submit, so the await cannot finish before fpingMonitorCallback counts
		// it down. The task runs the monitor made here, not whatever the field holds by then.
		latch.countUp();
		SingleHostFPingMonitor monitor = fping;
		executor.submit(() -> monitor.execute(context));
	}

	private void sendAllSnmp(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> queuedReqBlocks) {
		int ncpu = getParallelism();
		//add poison-pill requests
		ReqBlock end = new ReqBlock();
		// One end block, numbered -1, is appended per sender after the real blocks, so each sender
		// stops after taking one. The same instance is reused for all of them.
		end.setBlockNum(-1);
		for (int i = 0; i < ncpu; i++) {
			queuedReqBlocks.add(end);
		}

		// Emulated senders count the latch down themselves, so they need no callback.
		if (Utils.isEmulator()) {
			for (int i = 0; i < ncpu; i++) {
				executor.submit(() -> emulatorThread(context, queuedReqBlocks));
			}
		} else {
			for (int i = 0; i < ncpu; i++) {
				MonitorSnmpQueryCallback callback = pooledCallbacks.get(i);
				executor.submit(() -> senderThread(context, queuedReqBlocks, callback));
			}
		}
	}

	private void sendDeviceSummary(PollingCycleContext context, long freeTimeMs,
								   Collection<MonitorSnmpQueryCallback> callbacks,
								   Set<BulkReqFlags> flags, boolean timeout)
	{
		// Latest contact seen by any callback, or 0 when there are none.
		long lastContactTimeMs = callbacks.stream()
				.mapToLong(MonitorSnmpQueryCallback::getLastContactTimeMs)
				.max()
				.orElse(0);

		long sumResponseCounter = callbacks.stream()
				.mapToLong(MonitorSnmpQueryCallback::getResponseCounter)
				.sum();
		long sumTimeoutCounter = callbacks.stream()
				.mapToLong(MonitorSnmpQueryCallback::getTimeoutCounter)
				.sum();

		// Plain mean of the per-callback averages, not weighted by reply count. It is NaN with no
		// callbacks, and the (long) cast below turns NaN into 0.
		double avgSnmpRttMs = callbacks.stream()
				.mapToDouble(MonitorSnmpQueryCallback::getAvgSnmpRttMs)
				.average()
				.orElse(Double.NaN);

		detailedLog.info(Utils.commonLog(context, "POLLING",
				address + ", devId=" + request.getDevId() + " : sending device summary, "
				+ " snmp_responses=" + sumResponseCounter
				+ " snmp_timeouts=" + sumTimeoutCounter
				+ " avg_snmp_rtt=" + avgSnmpRttMs
				+ " flags=" + flags
				+ " agent_timeout=" + timeout));

		AgentResponse devSummaryResponse = AgentResponse.makeDeviceSummaryResponse();
		devSummaryResponse.setRequestId(requestId);
		devSummaryResponse.setRequestUpdatedAt(request.getUpdatedAt());
		devSummaryResponse.setCycleNumber(context.getCycleNumber());
		devSummaryResponse.setCycleTimestamp(context.getCycleTimestamp());
		devSummaryResponse.setDevId(devId);
		devSummaryResponse.getValues().put("numQueries", new Integer32(queriesSent.intValue()));
		devSummaryResponse.getValues().put("lastContactTimeMs", new Counter64(lastContactTimeMs));
		devSummaryResponse.getValues().put("avgSnmpRttMs", new Counter64((long)avgSnmpRttMs));
		devSummaryResponse.getValues().put("sumResponseCounter", new Counter64(sumResponseCounter));
		devSummaryResponse.getValues().put("sumTimeoutCounter", new Counter64(sumTimeoutCounter));
		devSummaryResponse.getValues().put("freeTimeMs", new Counter64(freeTimeMs));
		devSummaryResponse.getValues().put("agentTimeout", new Integer32(timeout ? 1 : 0));

		// Only requests flagged MISSING get the refresh key.
		if (flags.contains(BulkReqFlags.MISSING)) {
			devSummaryResponse.getValues().put("refresh", new Integer32(0));
		}

		sendAgentResponse(devSummaryResponse, context);
	}

	private void emulatorThread(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> queue) {
			senderEmulator(context, queue);
	}

	private void senderThread(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> queue, MonitorSnmpQueryCallback callback) {
		sender(context, queue, callback);
	}

	private int getParallelism() {
		// 8 processors give 4 senders, 1 processor gives 0 and so 1, and 32 give 16, capped at 12.
		int ncpu = Runtime.getRuntime().availableProcessors() / 2;
		if (ncpu == 0)
			ncpu = 1;
		if (ncpu > 12)
			ncpu = 12;
		return ncpu;
	}

	private void sender(PollingCycleContext context, LinkedBlockingDeque<ReqBlock> deque, MonitorSnmpQueryCallback callback)
	{
		try {
			while(!stop.get()) {
				// poll does not wait: senders run only after the deque is fully filled, so null
				// means the deque is empty.
				ReqBlock unit = deque.poll();
				// Stops on an end block or an empty deque; further blocks stay queued for the
				// other senders.
				if (unit == null || unit.getBlockNum() < 0) {
					return;
				}

				// pause before sending if needed
				long offset = unit.getTimeOffsetNs();
				// The offset (ns) is relative to the local cycle start (ms). A target 50 ms ahead
				// sleeps 50 ms. A target 10 ms or less ahead, or already past, is sent at once.
				long deltaMs = context.getCycleStartTimeMsLocal() + offset / 1_000_000 - System.currentTimeMillis();
				if (deltaMs > 10) { // < 10ms we just send right away
					Thread.sleep(deltaMs);
				}

				sendBatchQuery(context, unit, callback);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void senderEmulator(PollingCycleContext context, BlockingDeque<ReqBlock> deque) {
		try {
			while (!stop.get()) {
				// take blocks until an element arrives, but the queue already ends with one end
				// block per thread.
				ReqBlock unit = deque.take();
				if (unit.getBlockNum() < 0) {
					break;
				}

				emulateBatchQuery(context, unit);
				// No SNMP callback exists in emulation, so this thread releases the block's count
				// itself.
				latch.countDown();
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (Exception e) {
			log.error("", e);
		}
		if (Utils.getDebugLevel() > 0) {
			detailedLog.info(Utils.commonLog(context, "EMULATOR", address + ", devId=" + request.getDevId() + " :"
					+ " All responses generated"));
		}
	}

	private void emulateBatchQuery(PollingCycleContext context, ReqBlock block) {
		try {
			AgentResponse resp = AgentResponse.makePollingDataResponse();
			resp.setRequestId(requestId);
			resp.setRequestUpdatedAt(request.getUpdatedAt());
			resp.setCycleNumber(context.getCycleNumber());
			resp.setCycleTimestamp(context.getCycleTimestamp());
			resp.setDevId(devId);

			for (String handle : block.getHandles().keySet()) {
				if (handle.isEmpty()) // no op request
					continue;
				Variable value = MonitoringDataEmulator.getInstance().getValue(handle, context.getCycleTimestamp());
				// Handles with no triplet in the request are generated but left out of the
				// response.
				String triplet = request.findTriplet(handle);
				if (triplet != null) {
					resp.put(triplet, value);
				}
			}

			if (Utils.getDebugLevel() > 0) {
				log.info("  " + address + ", devId=" + request.getDevId() + " " + resp.brief());
			}
			responseKafkaProducer.send(resp.makeRecord(context), KafkaProducerFactory::onCompletion);
		}
		catch(Exception e) {
			log.error("", e);
			detailedLog.error("Unknown exception: ", e);
		}
		finally {
			// In finally, so the sent-message count rises even when building or sending the
			// response fails.
			context.incrResponseMessagesSent();
		}
	}

	private void sendBatchQuery(PollingCycleContext context, ReqBlock block, MonitorSnmpQueryCallback callback)
	{
		try {
			GetQuery get = new GetQuery();
			for (String handle : block.getHandles().keySet()) {
				if (handle.isEmpty()) // no op request
					continue;
				OID oid = new OID(handle);
				// Invalid OIDs are skipped; if none remain, no query is counted or submitted.
				if (oid.isValid()) {
					get.addOid(oid);
				}
			}
			if (!get.isEmpty()) {
				queriesSent.increment();
				context.incrQueriesSent();
				collector.submit(get, callback);
			} else {
				// Handed to the callback because no reply will come for this block.
				callback.skipQuery();
			}
		}
		catch(Exception e) {
			// Swallowed so that one bad block does not end the sender task. No callback will come
			// for this block, so its latch count is released here.
			log.error("", e);
			// Swallowing the exception keeps the sender running for the remaining blocks.
			detailedLog.error("Unknown exception: ", e);
			latch.countDown();
		}
	}
}
