/*
 * Runs one fping process per call to execute against a single device address, then hands the cycle
 * context to the callback. The fping path comes only from reconfigure, and execute returns with a
 * warning while it is empty. Each run builds a new FPingRunner and stores it in a volatile field,
 * so stop, reset and shutdown can halt the current run while the running flag is true.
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

public class SingleHostFPingMonitor extends SequentialResponseGenerator {

  private final Logger log, fpingLog;
  private final long requestId;
  private final long requestUpdatedAt;
  private final ReqBlock request;              // The template request for fping Poller
  private String fpingPath = "";
  private String fpingArgsStr = "";
  /**
   * Holds the most recent runner even after its run ends, and getNumVars reads from it.
   */
  private volatile FPingRunner controller;
  private final AtomicBoolean running = new AtomicBoolean(false);
  private final Function<PollingCycleContext, Void> callback;


  public SingleHostFPingMonitor(long requestId, long requestUpdatedAt, int devId, String address, ReqBlock request,
                                KafkaProducer<Long, Serializable> responseKafkaProducer,
                                Function<PollingCycleContext, Void> callback) {
    super(address, devId, responseKafkaProducer);
    this.requestId = requestId;
    this.requestUpdatedAt = requestUpdatedAt;
    this.request = request;
    this.callback = callback;
    this.log = LoggerFactory.getLogger(getClass().getName());
    this.fpingLog = LoggerFactory.getLogger(getClass().getName() + "-fping", "fping.log");

  }


  public void stop() {
    // Does nothing when no run is in progress, so a finished runner is never stopped a second
    // time.
    if (running.get()) {
      if (controller != null) {
        controller.stop();
      }
    }
  }

  public boolean running() {
    return running.get();
  }

  public void shutdown() {
    stop();
  }

  @Override
  public void reset() {
    super.reset();
    stop();
  }

  public int getNumVars() {
    // Returns 0 before the first execute, and afterwards the count from the last runner built.
    return (controller != null) ? controller.getNumVars() : 0;
  }

  public void setFpingArgsStr(String fpingArgsStr) {
    this.fpingArgsStr = fpingArgsStr;
  }

  public void execute(PollingCycleContext context) {
    if (fpingPath.isEmpty()) {
      log.warn("fping command is empty, fping monitoring is disabled");
      return;
    }
    // The runner is set before the flag, so a stop that sees the run sees this runner.
    controller = new FPingRunner(devId, address, fpingPath, fpingArgsStr, context, request, requestId, requestUpdatedAt, responseKafkaProducer);
    running.set(true);
    controller.addDevice(address);
    if (Utils.getDebugLevel() > 0) {
      fpingLog.info(Utils.commonLog(context, "FPING", "started fping monitor:" + (Utils.isEmulator() ? " emulation" : "") + ", address=" + address + ", path=" + fpingPath + ", args='" + fpingArgsStr+"'"));
    }
    // The running flag is cleared only after this call returns.
    controller.execute();
    if (Utils.getDebugLevel() > 0) {
      fpingLog.info(Utils.commonLog(context, "FPING", "fping has finished:" + (Utils.isEmulator() ? " emulation" : "") + ", address=" + address));
    }
    running.set(false);
    // The flag is already false here, so the callback sees running() return false.
    callback.apply(context);
  }

  public void reconfigure(Config config) {
    // A config without this key keeps the previous path, so an empty path stays empty until some
    // config sets it.
    if (config.hasPath("monitor.fpingPath")) {
      this.fpingPath = config.getString("monitor.fpingPath");
    }
  }

  public boolean isEnabled() {
    // Also requires a non-empty address, which execute itself does not check.
    return !fpingPath.isEmpty() && !address.isEmpty();
  }

}
