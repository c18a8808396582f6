/*
 * Starts and stops an agent that polls network devices over SNMP and fping and publishes results,
 * command replies and status measurements to Kafka. The constructor reads the region and builds
 * the SNMP and fping services. `start()` brings them up, loads polling configurations, then runs
 * `startAgent`, which wires producers, the topic listener, the optional remote command executor,
 * the status sender, the web server and the poller. Last, `start()` adds the watchdog checks. The
 * topic listener flips a shared `produceProtoBuf` flag, which every `sendToKafka` call reads to
 * choose between protobuf records on ".pb" topics and legacy serializable records. `shutdown()`
 * tears the components down, skipping any that were never created.
 */
package net.nordarel.agent;

import com.google.common.hash.Hashing;
import com.google.protobuf.MessageLite;
import com.typesafe.config.Config;

import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.atomic.AtomicBoolean;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.commands.RemoteCommandExecutor;
import net.nordarel.agent.common.BuildProperties;
import net.nordarel.agent.common.NSGZooKeeperPathSanitizer;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.config.ConfigManager;
import net.nordarel.agent.kafka.ConsumerFactory;
import net.nordarel.agent.kafka.ProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.kafka.serdes.MeasurementsJsonSerializer;
import net.nordarel.agent.kafka.serdes.NsgAgentSerdes;
import net.nordarel.agent.kafka.serdes.ProtoBufSerializer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.measurements.MeasurementsSnapshot;
import net.nordarel.agent.measurements.StatusSender;
import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;
import net.nordarel.agent.poller.AgentResponse;
import net.nordarel.agent.poller.BulkRequestFileStorage;
import net.nordarel.agent.poller.MultiHostFpingMonitor;
import net.nordarel.agent.poller.Poller;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.agent.watchdog.AutoRestart;
import net.nordarel.agent.watchdog.MemoryMonitor;
import net.nordarel.agent.watchdog.RemoteCommandExecutorMonitor;
import net.nordarel.agent.watchdog.TopicListenerMonitor;
import net.nordarel.agent.watchdog.WatchDog;
import net.nordarel.agent.web_server.WebServer;

import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.log4j.Logger;

import static net.nordarel.agent.common.Utils.dualLogErr;
import static net.nordarel.agent.common.Utils.dualMsg;
import static net.nordarel.agent.common.Utils.getHostAddress;
import static net.nordarel.agent.common.Utils.getMyName;
import static net.nordarel.agent.common.Utils.isEmulator;
import static net.nordarel.agent.config.ConfigManager.restoreEnvironment;

/**
 * NetSpyGlass Agent (NSG Agent) acts as a proxy between NetSpyGlass server and network devices.
 * <p>
 * NSG Agent polls the SNMP-enabled networked devices and pings the devices, collects the data
 * and periodically sends the data to kafka, from which NetSpyGlass server
 * can consume.
 */
public class Agent {
    private final Logger log;

    /**
     * Snapshot taken once at construction and used for region, Kafka, web server and watchdog
     * settings; polling configurations are instead read fresh through `configManager.load()`.
     */
    private final Config initialConfig;
    private final AutoRestart autoRestart;

    private final String uuid;
    private final String areaName;
    private final String region;

    private final ProducerFactory producerFactory;
    private final ConsumerFactory consumerFactory;

    /**
     * Checks are added only after `startAgent` has run, because several of them take
     * `topicListener`, which is null until then.
     */
    private final WatchDog watchDog = new WatchDog();
    private final ConfigManager configManager;
    private final long pid;

    /**
     * Stays null when `internal.commands.enable` is false, so `shutdown` and the poller's
     * `find_agent` registration both test it before use.
     */
    private RemoteCommandExecutor remoteCommandExecutor;
    private final SnmpQueryManager snmp;
    private final MultiHostFpingMonitor fpingMonitor;
    private PollingConfigurationManager pollingConfigurationManager;

    private Poller poller;
    private StatusSender statusSender;
    private TopicListener topicListener;

    /**
     * Null until `startAgent` creates it; `start()` returns it, and `shutdown` skips it while
     * still null.
     */
    private WebServer server = null;

    private Producer<Long, Serializable> commonProducer;
    private Producer<Long, MessageLite> protoBufProducer;
    /**
     * Written by the topic listener's callback and read on each `sendToKafka` call. It starts
     * false, so every record goes out in legacy form until the listener reports protobuf mode.
     */
    private final AtomicBoolean produceProtoBuf = new AtomicBoolean(false);


    /**
     * Creates the services but starts nothing. A configuration without `region` fails here with
     * `IllegalArgumentException`, before any resource is opened.
     */
    public Agent(long pid, String uuid, String areaName, ConfigManager configManager, ProducerFactory producerFactory, ConsumerFactory consumerFactory, AutoRestart autoRestart) {

        this.log = LoggerFactory.getLogger(this.getClass().getName());
        this.pid = pid;
        this.uuid = uuid;
        this.areaName = areaName;
        this.configManager = configManager;
        this.producerFactory = producerFactory;
        this.consumerFactory = consumerFactory;
        this.autoRestart = autoRestart;

        initialConfig = configManager.get();
        if (!initialConfig.hasPath("region")) {
            throw new IllegalArgumentException("Configuration must specify region");
        }
        // The sanitized region, not the raw config value, is what REGION, NAME, the measurements,
        // the topic listener and the executor all receive.
        region = NSGZooKeeperPathSanitizer.sanitize(initialConfig.getString("region"));

        fpingMonitor = new MultiHostFpingMonitor(initialConfig, Utils.isEmulator());

        snmp = new RealSnmpQueryManager();
    }

    /**
     * Order matters: SNMP and fping run before the poller and executor that use them, and the
     * polling configuration manager must exist before `startAgent` hands it to both. This call
     * blocks until the poller has started, since `startAgent` retries it without limit.
     */
    public WebServer start() throws Exception {

        snmp.start();

        fpingMonitor.start();

        reloadPollingConfigurations();

        startAgent();

        /* add watchdogs */

        watchDog.addCheck(new TopicListenerMonitor(topicListener));

        if (initialConfig.hasPath("monitor.kafkaSilenceWatchdog")) {
            Duration duration = initialConfig.getDuration("monitor.kafkaSilenceWatchdog");
            // A zero duration turns the silence check off; a missing key has the same effect.
            if (!duration.isZero()) {
                watchDog.addCheck(() -> autoRestart.checkTooQuiet(topicListener, duration));
            }
        }

        watchDog.addCheck(new MemoryMonitor());

        watchDog.addCheck(new RemoteCommandExecutorMonitor(topicListener));

        watchDog.start();

        return server;
    }

    private void reloadPollingConfigurations() {
        // Loads a fresh configuration rather than reusing `initialConfig`; this runs once per
        // `start()`.
        Config config = configManager.load();
        pollingConfigurationManager = new PollingConfigurationManager(config);
    }


    /**
     * Requires the HOME property and exits the process with status 1 without it. It creates the
     * HOME directory and publishes REGION. NAME is derived when unset or empty: region "eu" with
     * HOSTNAME "h7" gives "agent-eu-h7". Without HOSTNAME, the suffix is the murmur3 hash of the
     * uuid, so it is stable for one uuid. A NAME that was already given is only sanitized.
     */
    private void validateAndUpdateProperties() throws IOException {

        String home = System.getProperty("HOME");
        if (home == null) {
            dualLogErr(log, "Missing required property HOME");
            System.exit(1);
        }

        Files.createDirectories(Paths.get(home));

        System.setProperty("REGION", region);
        String name = System.getProperty("NAME");
        if (name == null || name.isEmpty()) {
            String hostname = System.getenv("HOSTNAME");
            if (hostname != null && !hostname.isEmpty()) {
                System.setProperty("NAME", "agent-" + region + "-" + hostname);
            } else {
                // Guava's `HashCode` renders as a hexadecimal string, so the suffix is 8 hex
                // characters for the 32-bit hash.
                System.setProperty("NAME", "agent-" + region + "-" + (Hashing.murmur3_32().hashBytes(uuid.getBytes())));
            }
        } else {
            System.setProperty("NAME", NSGZooKeeperPathSanitizer.sanitize(name));
        }
    }

    private void startAgent() throws Exception {

        // Runs first so NAME, REGION and the HOME directory are in place before anything below
        // logs or measures them.
        validateAndUpdateProperties();

        String connect = initialConfig.getString("nsg_connect");

        dualMsg(log, "Starting NetSpyGlass Agent with parameters: " +
                " name=" + getMyName() +
                " network.name=" + areaName +
                " region=" + region +
                " nsg_connect=" + connect +
                " version=" + BuildProperties.getBuildId() +
                " emulator=" + isEmulator()
        );
        String varDir = System.getProperty("VAR_DIR");
        dualMsg(log, "VAR_DIR=" + varDir);
        dualMsg(log, "LOG_DIR=" + System.getProperty("LOG_DIR"));
        dualMsg(log, "HOME=" + System.getProperty("HOME"));
        dualMsg(log, "CONFIG=" + System.getProperty("CONFIG"));
        dualMsg(log, "org.hyperic.sigar.path=" + System.getProperty("org.hyperic.sigar.path"));
        dualMsg(log, restoreEnvironment().root().render());

        dualMsg(log, "creating measurements");
        // Each measurable holds a supplier. Fixed identity values are captured once, while the
        // ICMP counters and `brokenConfigCount` are method references read anew each time
        // measurements are taken.
        final Measurements measurements = new Measurements(uuid);
        measurements.setPid(pid);
        measurements.add(new BaseMeasurable<>("tier", "NetSpyGlass", () -> 1));
        measurements.add(new BaseMeasurable<>("nsgVersion", "NetSpyGlass", BuildProperties::getNsgVersion));
        measurements.add(new BaseMeasurable<>("revision", "NetSpyGlass", BuildProperties::getRevision));
        measurements.add(new BaseMeasurable<>("name", "NetSpyGlass", Utils::getMyName));
        measurements.add(new BaseMeasurable<>("areaName", "NetSpyGlass", () -> areaName));
        measurements.add(new BaseMeasurable<>("region", "NetSpyGlass", () -> region));
        measurements.add(new BaseMeasurable<>("role", "NetSpyGlass", () -> "agent"));
        measurements.add(new BaseMeasurable<>("connect", "NetSpyGlass", () -> connect));

        // Resolved once at startup and captured, so a later change of address is not reflected in
        // the measurement.
        String hostAddress = getHostAddress();
        measurements.add(new BaseMeasurable<>("hostAddress", "NetSpyGlass", () -> hostAddress));
        measurements.add(new BaseMeasurable<>("icmpSent", "NetSpyGlass", fpingMonitor::getOutCount));
        measurements.add(new BaseMeasurable<>("icmpReceived", "NetSpyGlass", fpingMonitor::getInCount));
        measurements.add(new BaseMeasurable<>("brokenConfigCount", "NetSpyGlass", configManager.brokenConfigCount::get));

        dualMsg(log, "starting Kafka producer factory");

        dualMsg(log, "starting Kafka consumer factory");

        /* create/initialize kafka resources */

        commonProducer = producerFactory.make(initialConfig, LongSerializer.class, NsgAgentSerdes.serializer());
        // Two producers share one configuration. `commonProducer` carries legacy serializable
        // records, `protoBufProducer` carries protobuf messages, and `sendToKafka` picks between
        // them per record.
        protoBufProducer = producerFactory.make(initialConfig, LongSerializer.class, ProtoBufSerializer.class);

        log.info("Created Kafka producer");

        topicListener = new TopicListener(areaName, region, consumerFactory, autoRestart,
                produceProto -> {
                    // `getAndSet` returns the previous mode, so only a real change is logged. For
                    // example, false then true logs PROTOBUF, while a second true logs nothing.
                    if (produceProtoBuf.getAndSet(produceProto) != produceProto) {
                        //status change, log the event
                        log.info("Transitioning production mode to " + (produceProto ? "PROTOBUF" : "LEGACY"));
                    }
                });
        topicListener.start();

        // Remote commands are enabled by default: only an explicit false for
        // `internal.commands.enable` skips the executor.
        if (!initialConfig.hasPath("internal.commands.enable") || initialConfig.getBoolean("internal.commands.enable")) {
            // The executor's sender goes through `sendToKafka` with `commonProducer`, so its
            // replies follow the same legacy/protobuf switch as poller output.
            remoteCommandExecutor = new RemoteCommandExecutor(uuid,
                    areaName, region, snmp, autoRestart, configManager,
                    (topic, key, value, all) -> sendToKafka(commonProducer, topic, key, value, all),
                    pollingConfigurationManager
            );
            topicListener.setRemoteCommandListener(remoteCommandExecutor::executeRemoteCommand);
            topicListener.setRemoteQueryListener(remoteCommandExecutor::executeRemoteQuery);
            remoteCommandExecutor.start();
        }

        // A separate producer whose values are serialized as JSON. In legacy mode, status messages
        // are converted by `protoToSerializable` into `MeasurementsSnapshot` objects before
        // reaching it.
        Producer<Long, Serializable> statusProducer = producerFactory.make(initialConfig, LongSerializer.class, MeasurementsJsonSerializer.class);

        statusSender = new StatusSender(areaName, region, measurements, (topic, key, value, all) ->
                sendToKafka(statusProducer, topic, key, value, all),
                autoRestart);

        // The supplier reports healthy only while no auto-restart is under way.
        server = new WebServer(measurements, initialConfig, () -> !autoRestart.restarting());
        server.configure();
        server.start();

        // Retries building and starting the poller with no delay or limit until `poller.start()`
        // returns normally. A failed attempt's poller is shut down and cleared so the next one
        // starts fresh.
        while (true) {
            try {
                poller = new Poller(uuid,
                        areaName, region, snmp, fpingMonitor,
                        (topic, key, value, all) -> sendToKafka(commonProducer, topic, key, value, all),
                        pollingConfigurationManager, new BulkRequestFileStorage(), measurements,
                        autoRestart, configManager::load,
                        ForkJoinPool.commonPool(), Utils.isEmulator()
                );
                if (remoteCommandExecutor != null) {
                    // Re-registered on each attempt, so the command always points at the poller
                    // that actually started.
                    remoteCommandExecutor.register("find_agent", poller::findAgent);
                }
                // The topic listener's bulk-query and start-polling hooks are re-pointed to each
                // new poller before it starts.
                topicListener.setBulkQueriesTableListener(poller::receiveBulkRequest);
                topicListener.setStartPollingListener(poller::startPolling);
                poller.start();
                break;
            } catch (Exception e) {
                String err = "Can not connect to Kafka, will keep trying";
                System.err.println(err);
                log.warn(err);
                if (poller != null) {
                    poller.shutdown();
                    poller = null;
                }
                // keep trying to connect
            }
        }
        // Printed to stdout only after the poller has started, so it marks full startup.
        System.out.println("STARTED");
        System.out.flush();
    }

    /**
     * @param allPartitions whether to send to all partitions of the topic or just one
     */
    private void sendToKafka(Producer<Long, Serializable> legacyProducer,
                             String topic, long key, MessageLite value,
                             boolean allPartitions) {
        // The mode is read per call, so records sent around a mode switch may land in either
        // format. In protobuf mode, topic "t" becomes "t.pb" and the message goes as-is; in legacy
        // mode it keeps topic "t" and goes through `protoToSerializable`.
        if (allPartitions) {
            //send to all partitions
            if (produceProtoBuf.get()) {
                // Partitions are looked up on the ".pb" topic itself, and one copy of the record
                // with the same key goes to each of them.
                protoBufProducer.partitionsFor(topic + ".pb").forEach(p ->
                        protoBufProducer.send(
                                new ProducerRecord<>(topic + ".pb", p.partition(), key, value)));
            } else {
                legacyProducer.partitionsFor(topic).forEach(p ->
                        legacyProducer.send(
                                new ProducerRecord<>(topic, p.partition(), key, protoToSerializable(value))));
            }
        } else {
            //single partition
            if (produceProtoBuf.get()) {
                // Without an explicit partition, the producer picks one from the key.
                protoBufProducer.send(
                        new ProducerRecord<>(topic + ".pb", key, value));
            } else {
                legacyProducer.send(
                        new ProducerRecord<>(topic, key, protoToSerializable(value)));
            }
        }
    }

    /**
     * Returns a Serializable version of the given {@link MessageLite}
     * @param m protobuf message
     * @return Serializable object
     */
    private Serializable protoToSerializable(MessageLite m) {
        // Only three message types can be converted. Any other type throws
        // `UnsupportedOperationException`, which propagates out of the legacy branch of
        // `sendToKafka` to its caller.
        if (m instanceof net.nordarel.proto.Agent.Response) {
            return AgentResponse.fromPB((net.nordarel.proto.Agent.Response) m);
        } else if (m instanceof net.nordarel.proto.Agent.CommandResponse) {
            return CmdResp.fromPB((net.nordarel.proto.Agent.CommandResponse) m);
        } else if (m instanceof net.nordarel.proto.Agent.Measurements) {
            return MeasurementsSnapshot.fromPB((net.nordarel.proto.Agent.Measurements) m);
        }
        throw new UnsupportedOperationException("un-reserializable kafka message " + m);
    }

    /**
     * Call this method to tell agent to stop all activities
     * and tear down.
     */
    void shutdown() {
        // Runs from the JVM shutdown hook or from `Main`'s error path after a failed start, so
        // each field set during `startAgent` is null-checked. The watchdog stops first so its
        // checks do not act on components being torn down.
        System.out.println("Shutting down ");
        log.info("Shutting down");

        watchDog.stop();

        if (server != null) {
            server.stop();
        }

        if (statusSender != null) {
            statusSender.shutdown();
        }

        if (snmp != null) {
            snmp.shutdown();
        }

        // Created in the constructor and final, so it needs no null check.
        fpingMonitor.shutdown();

        if (poller != null) {
            poller.shutdown();
        }

        if (remoteCommandExecutor != null) {
            remoteCommandExecutor.shutdown();
        }

        // its consumers leave their group, so that the group needs not wait for them
        if (topicListener != null) {
            topicListener.shutdown();
        }

        // Comes last, after every component that sends through the factory's producers has been
        // stopped.
        producerFactory.shutdown();

        log.info("done");
    }
}
