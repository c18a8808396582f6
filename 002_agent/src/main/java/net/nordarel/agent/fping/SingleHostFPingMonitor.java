/*
 * Drives one FPingRunner per polling cycle for a single address, synchronously on the calling
 * thread, then invokes the callback with the cycle context. Monitoring stays disabled until
 * reconfigure supplies a non-empty fping path; arguments come from setFpingArgsStr. The running
 * flag and the volatile controller let stop, called from another thread, reach the runner of the
 * cycle in progress.
 */
package net.nordarel.agent.fping;

import com.typesafe.config.Config;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.poller.requests.ReqBlock;
import net.nordarel.agent.response_generator.SequentialResponseGenerator;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;

/**
 * Runs fping against a single host for a polling cycle and invokes the callback when it has finished.
 */
public class SingleHostFPingMonitor extends SequentialResponseGenerator {
    private final Logger log;
    private final Logger fpingLog;

    private final long                  requestId;
    private final long                  requestUpdatedAt;
    private final ReqBlock              request;

    /**
     * Empty until reconfigure finds monitor.fpingPath. While it is empty, execute returns at once
     * without calling the callback.
     */
    private String              fpingPath = "";
    private String              fpingArgsStr = "";

    private volatile FPingRunner controller;
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final Function<PollingCycleContext,Void> callback;

    public SingleHostFPingMonitor(long requestId, long requestUpdatedAt, int devId, String address,
                                  ReqBlock request,
                                  KafkaProducer<Long, Serializable> responseKafkaProducer,
                                  Function<PollingCycleContext,Void> callback) {
        super(address, devId, responseKafkaProducer);
        this.requestId = requestId;
        this.requestUpdatedAt = requestUpdatedAt;
        this.request = request;
        this.callback = callback;
        this.log = LoggerFactory.getLogger(getClass().getName());
        this.fpingLog = LoggerFactory.getLogger(getClass().getName() + "-fping", "fping.log");
    }

    /**
     * Does nothing when no cycle is running, so calls between cycles have no effect.
     */
    public void stop() {
        if (running.get() && controller != null) {
            controller.stop();
        }
    }

    public boolean running() {
        return running.get();
    }

    public void shutdown() {
        stop();
    }

    /**
     * Resets the inherited state and then stops any fping run still in progress.
     */
    @Override
    public void reset() {
        super.reset();
        stop();
    }

    /**
     * Returns 0 until the first execute has created a runner.
     */
    public int getNumVars() {
        return controller != null ? controller.getNumVars() : 0;
    }

    public void setFpingArgsStr(String fpingArgsStr) {
        this.fpingArgsStr = fpingArgsStr;
    }

    /**
     * Blocks until fping finishes or is stopped.
     */
    public void execute(PollingCycleContext context) {
        if (fpingPath.isEmpty()) {
            log.warn("fping command is empty, fping monitoring is disabled");
            return;
        }

        // A new runner is created for each cycle, so parsed stats never carry over between cycles.
        // It is set before the flag, so a stop that sees the run sees this runner.
        controller = new FPingRunner(devId, address, fpingPath, fpingArgsStr, context, request, requestId, requestUpdatedAt, responseKafkaProducer);
        running.set(true);
        // Registration must happen before execute, because the runner's parser ignores output for
        // addresses without a stats entry.
        controller.addDevice(address);
        this.fpingLog.info(Utils.commonLog(context, "FPING", "started fping monitor:" +
                (Utils.isEmulator() ? " emulation" : "") +
                ", address=" + address + ", path=" + fpingPath + ", args='" + fpingArgsStr + "'"));
        controller.execute();
        this.fpingLog.info(Utils.commonLog(context, "FPING", "fping has finished:" +
                (Utils.isEmulator() ? " emulation" : "") +
                ", address=" + address));

        // Cleared before the callback, so the callback sees the monitor as idle.
        // FPingRunner.execute catches its own exceptions, so this line is also reached after a
        // failure inside the run.
        running.set(false);
        callback.apply(context);
    }

    /**
     * Only the path is read here; a config without monitor.fpingPath keeps the current value.
     */
    public void reconfigure(Config config) {
        if (config.hasPath("monitor.fpingPath")) {
            this.fpingPath = config.getString("monitor.fpingPath");
        }
    }

    /**
     * Requires both a configured fping path and a non-empty address.
     */
    public boolean isEnabled() {
        return !fpingPath.isEmpty() && !address.isEmpty();
    }
}
