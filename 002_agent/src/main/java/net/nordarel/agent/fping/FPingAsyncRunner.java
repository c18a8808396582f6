/*
 * Runs fping over a set of device addresses on a shared executor and publishes the results to
 * Kafka. Callers register addresses with addDevice and set the fping path and options. start then
 * replaces any running FPingRunner with one over the current address set and returns a future. The
 * background task turns each address's stats into a polling-data AgentResponse that holds average,
 * minimum and maximum RTT and loss under the ICMP OIDs. Each response is stamped with the cycle
 * number and timestamp from the shared PollingCycleContext and sent keyed by address.
 */
package net.nordarel.agent.fping;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;

import net.nordarel.agent.common.Constants;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.PollingCycleContext;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;

class FPingAsyncRunner {
  private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
  private final static Logger fpingLog = Logger.getLogger("fping");

  private final PollingCycleContext context;
  private final KafkaProducer<String, Object> responseKafkaProducer;

  private String fpingPath = "";
  private String fpingArgsStr = "";
  private final ExecutorService executor;
  /**
   * Only the keys are used here, as the address list handed to FPingRunner; results are read from
   * the runner's own stats.
   */
  private final Map<String, FPingStats> stats = new ConcurrentHashMap<>(300);
  private FPingRunner runner = null;

  FPingAsyncRunner(PollingCycleContext context, KafkaProducer<String, Object> responseKafkaProducer,
      ExecutorService executor) {
    this.context = context;
    this.responseKafkaProducer = responseKafkaProducer;
    this.executor = executor;
  }

  CompletableFuture<Void> start() {
    stop();
    fpingLog.info("starting fping monitors: fpingPath='" + fpingPath + "' addresses=" + stats.keySet());
    runner = new FPingRunner(fpingPath, fpingArgsStr, stats.keySet());
    // The task captures this local rather than the field, so a later start that reassigns runner
    // does not change which runner this task reads.
    final FPingRunner started = runner;
    final CompletableFuture<Void> future = new CompletableFuture<>();
    executor.submit(() -> {
      try {
        execute(started, future);
      } catch (Exception e) {
        // An exception thrown by execute completes the future exceptionally instead of being lost
        // in the executor.
        future.completeExceptionally(e);
      }
    });
    return future;
  }

  void stop() {
    if (runner != null) {
      runner.stop();
    }
  }

  private void execute(FPingRunner runner, CompletableFuture<Void> future) {
    runner.execute();
    Map<String, FPingStats> stats = runner.getStats();
    for (String address : stats.keySet()) {
      AgentResponse resp = AgentResponse.makePollingDataResponse();
      resp.setCycleNumber(context.getCycleNumber());
      resp.setCycleTimestamp(context.getCycleTimestamp());
      resp.setAddress(address);
      final FPingStats fpingStats = stats.get(address);

      resp.getValues().put(Constants.icmpAvgRttOid, new DoubleVariable(fpingStats.getAvgRtt()));
      resp.getValues().put(Constants.icmpMinRttOid, new DoubleVariable(fpingStats.getMinRtt()));
      resp.getValues().put(Constants.icmpMaxRttOid, new DoubleVariable(fpingStats.getMaxRtt()));
      resp.getValues().put(Constants.icmpLossOid, new DoubleVariable(fpingStats.getLoss()));

      String topic = Utils.topic(context.getAreaName(),
          "agent-response-{region}".replace("{region}", context.getRegion()));

      ProducerRecord<String, Object> record = new ProducerRecord<>(topic, address, resp);
      // KafkaProducer.send is asynchronous, so the counter below counts queued records and the
      // future completes without waiting for acknowledgements; send failures are only logged.
      responseKafkaProducer.send(record, (metadata, exception) -> {
        if (exception != null) {
          log.error("Producer error, topic=" + topic, exception);
        }
      });
      context.incrResponseMessagesSent();
    }
    future.complete(null);
  }

  boolean isAlive() { return runner.isAlive(); }

  void setFpingPath(String fpingPath) {
    this.fpingPath = fpingPath;
  }

  public void setFpingArgsStr(String fpingArgsStr) {
    this.fpingArgsStr = fpingArgsStr;
  }

  void addDevice(String addr) {
    // An address that is already present keeps its entry, so registering a device twice does not
    // grow numDevices.
    if (!stats.containsKey(addr)) {
      stats.put(addr, new FPingStats());
    }
  }

  int numDevices() { return stats.size(); }
}
