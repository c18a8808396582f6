/*
 * Serves remote commands and SNMP queries that arrive over Kafka Streams for one area and region.
 * start builds a topology that reads the region's events topic and keeps only records keyed
 * "remote-command" or "remote-query". It runs each of these through runCommand and writes the
 * keyed response to the area's events-all topic. Commands dispatch by name to SNMP access
 * discovery, fping or ping, and any unmatched or failing command becomes an "error" response that
 * carries the request id. Every started stream is kept in a list so that shutdown can close it and
 * wipe its local state.
 */
package net.nordarel.agent;

import com.typesafe.config.Config;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.AgentCommandResponse;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.fping.FPingRunner;
import net.nordarel.agent.fping.FPingStats;
import net.nordarel.agent.kafka.KafkaStreamsFactory;
import net.nordarel.agent.kafka.serdes.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.AgentSerializer;
import net.nordarel.agent.ping.Pinger;
import net.nordarel.agent.ping.PingerInterruptionException;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.queries.AgentQuery;
import net.nordarel.agent.queries.AgentQueryResponse;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.watchdog.KafkaStreamsMonitor;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.Consumed;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class RemoteCommandRunner {
  /**
   * The logger name comes from the class whose static initializer creates the Throwable, so it
   * names this class.
   */
  private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

  private final String areaName;
  private final SnmpQueryManager snmp;
  private final KafkaStreamsFactory streamsFactory;
  private final PollingConfigurationManager pollingConfigurationManager;
  /**
   * Only start adds to this list and shutdown iterates it; each call to start appends another
   * stream.
   */
  private final List<KafkaStreams> streams = new ArrayList<>();

  RemoteCommandRunner(String areaName, SnmpQueryManager snmp, KafkaStreamsFactory streamsFactory,
      PollingConfigurationManager pollingConfigurationManager) {
    this.areaName = areaName;
    this.snmp = snmp;
    this.streamsFactory = streamsFactory;
    this.pollingConfigurationManager = pollingConfigurationManager;
  }

  public void start() {
    StreamsBuilder builder = new StreamsBuilder();
    // For a region "eu" the input topic is Utils.topic(areaName, "events-eu"), while responses
    // from all regions go to the shared events-all topic.
    String qTopic = Utils.topic(areaName, "events-{region}".replace("{region}", Utils.getMyRegion()));
    String rTopic = Utils.topic(areaName, "events-all");

    // Both ends use the same agent serde, so requests and responses travel as Serializable
    // objects; each record is logged before and after its command runs.
    builder.stream(qTopic, Consumed.with(Serdes.String(), Serdes.serdeFrom(new AgentSerializer<>(), new AgentDeserializer<>())))
        .filter((key, value) -> filterKey(key))
        .peek((key, value) -> log.info(key + ": " + value))
        .map(this::runCommand)
        .peek((key, value) -> log.info(key + ": " + value))
        .to(rTopic, Produced.with(Serdes.String(), Serdes.serdeFrom(new AgentSerializer<>(), new AgentDeserializer<>())));

    final KafkaStreams strm = streamsFactory.connectToRegionBalancedStream(qTopic, builder);
    streams.add(strm);
    // Registering the stream under "remote-commands-<region>" lets KafkaStreamsMonitor watch it;
    // the same instance is closed later by shutdown through the streams list.
    KafkaStreamsMonitor.getInstance().registerStream("remote-commands-" + Utils.getMyRegion(), strm);
  }

  private boolean filterKey(String key) {
    return "remote-command".equals(key) || "remote-query".equals(key);
  }

  /**
   * The default branch is not reached for records that pass filterKey, because only the two
   * matched keys get through.
   */
  private KeyValue<String, Serializable> runCommand(String key, Serializable v) {
    switch (key) {
      case "remote-command":
        return executeRemoteCommand((AgentCommand) v);
      case "remote-query":
        return executeRemoteQuery((AgentQuery) v);
      default:
        return new KeyValue<>("", null);
    }
  }

  private KeyValue<String, Serializable> executeRemoteQuery(AgentQuery q) {
    // The id is set before the collector is built, so a PollingConfigError still yields a
    // "remote-query-response" that carries only the id and no data. That error can come from
    // getByName before any SNMP call is made.
    AgentQueryResponse response = new AgentQueryResponse();
    response.setId(q.getId());
    try {
      SnmpCollector collector = new SnmpCollector(snmp, q.getAddress(),
          pollingConfigurationManager.getByName(q.getPollingConfigName()));
      collector.setRetries(q.getRetries());
      collector.setTimeout(q.getTimeoutMs());
      // Max repetitions is set on the shared SnmpQueryManager passed to the constructor, not on
      // this collector.
      snmp.setMaxRepetitions(q.getMaxRepetitions());
      final Map<OID, Variable> resp = collector.execute(q.getQuery());
      response.setResponse(resp);
    } catch (PollingConfigError e) {
      log.error("", e);
    }
    return new KeyValue<>("remote-query-response", response);
  }

  @NotNull
  private KeyValue<String, Serializable> executeRemoteCommand(AgentCommand q) {
    // The message stays "Unknown command" when executeInternalCommand returns null; for example,
    // command "foo" gives status error with "Unknown command 'foo'". An exception replaces it with
    // the failure text.
    String error = "Unknown command '" + q.getCommand() + "'";
    try {
      KeyValue<String, Serializable> resp = executeInternalCommand(q);
      if (resp != null)
        return resp;
    } catch (Exception e) {
      log.error("", e);
      error = "Command '" + q.getCommand() + "' failed: " + e;
    }
    AgentCommandResponse response = new AgentCommandResponse();
    response.setId(q.getId());
    response.setStatus("error");
    response.setError(error);
    return new KeyValue<>("remote-command-response", response);
  }

  @Nullable
  private KeyValue<String, Serializable> executeInternalCommand(AgentCommand q) {
    switch (q.getCommand()) {
      case "discover-snmp-access": {
        final AgentCommandResponse resp = discoverPollingConfig(q);
        resp.setId(q.getId());
        return new KeyValue<>("remote-command-response", resp);
      }
      case "fping": {
        final AgentCommandResponse resp = fping(q);
        resp.setId(q.getId());
        return new KeyValue<>("remote-command-response", resp);
      }
      case "ping": {
        final AgentCommandResponse resp = ping(q);
        resp.setId(q.getId());
        return new KeyValue<>("remote-command-response", resp);
      }
    }
    return null;
  }

  private AgentCommandResponse discoverPollingConfig(AgentCommand q) {
    final DiscoverPollingConfig dpc = new DiscoverPollingConfig(snmp, pollingConfigurationManager, 2000L, 2);
    final PollingConfigStub stub = dpc.discoverPollingConfig(q.getAddress(), q.getArgs());
    AgentCommandResponse resp = new AgentCommandResponse();
    // The status is "ok" even when nothing is discovered; in that case the map of a freshly
    // constructed stub is returned.
    if (stub != null) {
      resp.getResponse().putAll(stub.toMap());
    } else {
      // nothing discovered: respond with a default stub
      resp.getResponse().putAll(new PollingConfigStub().toMap());
    }
    resp.setStatus("ok");
    return resp;
  }

  private AgentCommandResponse fping(AgentCommand q) {
    AgentCommandResponse resp = new AgentCommandResponse();

    // The fping path is read from the agent configuration on every call; a missing or empty
    // "monitor.fpingPath" ends with an error before any process starts.
    final Config config = ConfigManager.load();
    String fpingPath = "";
    if (config.hasPath("monitor.fpingPath")) {
      fpingPath = config.getString("monitor.fpingPath");
    }
    if (fpingPath.isEmpty()) {
      resp.setStatus("error");
      resp.setError("Path to fping executable is not set in the agent configuration file");
      return resp;
    }
    // The first argument holds the fping option string, and the only target is the command's
    // address.
    String fpingArgsStr = (String) q.getArgs().get(0);

    FPingRunner runner = new FPingRunner(fpingPath, fpingArgsStr, Collections.singletonList(q.getAddress()));
    runner.execute();
    int exitCode = runner.getExitCode();
    resp.setExitStatus(exitCode);
    // Exit code 0 copies the address's RTT and loss figures into the response as strings. -1 is
    // reported as a start failure, and any other code, such as 1, as "fping terminated with error
    // exit status = 1".
    if (exitCode == 0) {
      // extract stats and fill in the response
      FPingStats fPingStats = runner.getStats().get(q.getAddress());
      resp.getResponse().put("avgRtt", String.valueOf(fPingStats.getAvgRtt()));
      resp.getResponse().put("minRtt", String.valueOf(fPingStats.getMinRtt()));
      resp.getResponse().put("maxRtt", String.valueOf(fPingStats.getMaxRtt()));
      resp.getResponse().put("loss", String.valueOf(fPingStats.getLoss()));
      resp.setStatus("ok");
      return resp;
    } else {
      resp.setStatus("error");
      if (exitCode == -1) {
        resp.setError("Could not start fping (maybe the package is not installed?)");
      } else {
        resp.setError("fping terminated with error exit status = " + exitCode);
      }
      return resp;
    }
  }

  private AgentCommandResponse ping(AgentCommand q) {
    AgentCommandResponse resp = new AgentCommandResponse();
    Pinger pinger = new Pinger();
    try {
      // Any exit status from the pinger is recorded with status "ok"; only an interruption
      // produces status "error" with exit status -1.
      int exitStatus = pinger.execute(q.getAddress());
      resp.setExitStatus(exitStatus);
      resp.setStatus("ok");
    } catch (PingerInterruptionException e) {
      log.error("Pinger error: " + e);
      resp.setExitStatus(-1);
      resp.setStatus("error");
      resp.setError("Pinger error: " + e);
    }
    return resp;
  }

  public void shutdown() {
    // KafkaStreams.cleanUp removes the local state directory and may only run while the instance
    // is not running, so close must come first.
    streams.forEach((KafkaStreams strm) -> {
      strm.close();
      strm.cleanUp();
    });
  }
}
