/*
 * Receives AgentCommand and AgentQuery messages from a TopicListener, runs each one on a cached
 * thread pool and publishes CmdResp results to the area's "command-responses" topic through the
 * shared Kafka producer. Commands are dispatched by name through a registry of handler functions
 * filled in the constructor. Queries go straight to an SnmpCommand built from the named polling
 * configuration. Both paths act only when the message's region is empty or matches this agent's
 * region, and any exception becomes a completed error response. A bounded cache of recent command
 * ids keeps one command from running twice.
 */
package net.nordarel.agent.commands;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

import net.nordarel.agent.commands.impl.DiscoverPollingConfigCommand;
import net.nordarel.agent.commands.impl.FPing;
import net.nordarel.agent.commands.impl.Ping;
import net.nordarel.agent.commands.impl.Restart;
import net.nordarel.agent.commands.impl.SnmpCommand;
import net.nordarel.agent.commands.impl.TailFile;
import net.nordarel.agent.commands.impl.Traceroute;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaProducerFactory;
import net.nordarel.agent.kafka.TopicListener;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;

public class RemoteCommandExecutor {
    /**
     * Stays null until setInstance is called; getInstance simply returns the last value set.
     */
    private static RemoteCommandExecutor instance = null;
    private final Logger log;
    private final String areaName;
    private final String uuid;
    private final SnmpQueryManager snmp;
    private final KafkaProducer<Long, Serializable> producer;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * Keyed by command name; registering the same name again replaces the earlier handler.
     */
    private final Map<String, Function<AgentCommand, CmdResp>> registrations =
            new ConcurrentSkipListMap<>();
    private final String rTopic;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Holds recent command ids with the newest at the head; ArrayDeque is not thread-safe, so
     * every access synchronizes on the deque itself.
     */
    private final Deque<Long> idCache = new ArrayDeque<>(100);

    public static RemoteCommandExecutor getInstance() {
        return instance;
    }

    public static void setInstance(RemoteCommandExecutor instance) {
        RemoteCommandExecutor.instance = instance;
    }

    public RemoteCommandExecutor(String uuid, String areaName,
                                 SnmpQueryManager snmp,
                                 TopicListener topicListener,
                                 KafkaProducer<Long, Serializable> producer,
                                 PollingConfigurationManager pollingConfigurationManager) {
        this.areaName = areaName;
        this.uuid = uuid;
        this.snmp = snmp;
        this.producer = producer;
        this.pollingConfigurationManager = pollingConfigurationManager;
        rTopic = Utils.topic(areaName, "command-responses");

        // A single DiscoverPollingConfig is shared by the snmpget, snmpwalk and
        // discover-snmp-access handlers.
        var dpc = new DiscoverPollingConfig(snmp, pollingConfigurationManager, 2000, 2);

        // Register external utilities
        register("fping", new FPing(uuid, rTopic, producer)::fping);
        register("traceroute", new Traceroute(uuid, rTopic, producer)::traceroute);
        register("ping", new Ping(uuid, rTopic, producer)::ping);
        register("restart", new Restart(uuid, rTopic, producer)::execute);
        register("log", new TailFile(uuid, rTopic, producer)::execute);

        // register local SNMP utilities
        register("snmpget", new SnmpCommand(uuid, snmp, pollingConfigurationManager, dpc, rTopic, producer)::execute);
        // snmpget and snmpwalk map to identically constructed SnmpCommand objects and the same
        // execute method.
        register("snmpwalk", new SnmpCommand(uuid, snmp, pollingConfigurationManager, dpc, rTopic, producer)::execute);

        register("discover-snmp-access", new DiscoverPollingConfigCommand(uuid, dpc)::execute);

        // From here on, commands and queries arriving on the topic listener are routed into this
        // object's thread pool.
        topicListener.setRemoteCommandListener(this::executeRemoteCommand);
        topicListener.setRemoteQueryListener(this::executeRemoteQuery);
        log = LoggerFactory.getLogger(this.getClass().getName(), "commands.log");
    }

    public void register(String cmd, Function<AgentCommand, CmdResp> callback) {
        this.registrations.put(cmd, callback);
    }

    @SuppressWarnings("EmptyMethod")
    public void start() {

    }

    /**
     * Stamps the next sequence number for the response id just before publishing. The record key
     * is System.nanoTime(), not the response id.
     */
    private void send(CmdResp response) {
        log.info(response);
        response.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(response.getId()));
        ProducerRecord<Long, Serializable> record =
                new ProducerRecord<>(rTopic, System.nanoTime(), response);
        producer.send(record, KafkaProducerFactory::onCompletion);
    }

    /**
     * Returns at once and does the work asynchronously. Queries bypass the id cache, so a repeated
     * query id runs again. If getByName yields null, setContext throws a NullPointerException,
     * which the catch turns into an error response.
     */
    private void executeRemoteQuery(AgentQuery agentQuery) {
        executor.submit(() -> {
            log.info(agentQuery);
            try {
                String region = agentQuery.getExecuteOnRegion();
                // Example: with region "eu" on an agent whose region is "us", nothing runs and no
                // response is sent. A null region is also silently skipped.
                if (region != null && (region.isEmpty() || region.equals(Utils.getMyRegion()))) {
                    PollingConfiguration pollingConfiguration =
                            pollingConfigurationManager.getByName(agentQuery.getPollingConfigName());
                    pollingConfiguration.setContext(agentQuery.getContext());
                    SnmpCommand snmpCommand =
                            new SnmpCommand(uuid, snmp, pollingConfiguration, rTopic, producer);
                    snmpCommand.execute(agentQuery);
                }
            } catch (Exception e) {
                log.error("", e);
                error(agentQuery, e);
            }
        });
    }

    private void executeRemoteCommand(AgentCommand command) {
        executor.submit(() -> {
            log.info(command);
            try {
                // A cheap early filter. addToCache repeats the check under the lock, so two
                // threads that both pass this test for one id cannot both execute it.
                if (isDuplicate(command.getId())) return;
                String region = command.getExecuteOnRegion();
                // Only commands that pass the region test reach addToCache, so ids aimed at other
                // regions are never cached.
                if (region != null && (region.isEmpty() || region.equals(Utils.getMyRegion()))) {
                    if (!addToCache(command.getId())) return;    // another thread took this id meanwhile
                    CmdResp resp;
                    if (registrations.containsKey(command.getCommand())) {
                        resp = registrations.get(command.getCommand()).apply(command);
                        if (resp == null) {    // handler produced nothing to send
                            return;
                        }
                    } else {
                        // An unregistered name yields a completed ERROR response such as "Unknown
                        // command 'foo'".
                        resp = CmdResp.emptyResponse(uuid, command.getId());
                        resp.setStatus(CmdResp.STATUS.ERROR);
                        resp.setError("Unknown command '" + command.getCommand() + "'");
                    }
                    // Marks the final message; ExternalUtility streams its output lines before
                    // this with completed=false.
                    resp.setCompleted(true);
                    send(resp);
                }
            } catch (Exception e) {
                log.error("", e);
                error(command, e);
            }
        });
    }

    /**
     * Linear scan of at most 100 ids. The lock is reentrant, so addToCache can call this while
     * already holding it.
     */
    private boolean isDuplicate(long id) {
        synchronized (idCache) {
            for (long qid : idCache) {
                if (qid == id) {
                    return true;
                }
            }
        }
        return false;
    }

    private boolean addToCache(long id) {
        synchronized (idCache) {
            if (isDuplicate(id)) return false;
            // keep only the most recent 100 ids
            while (idCache.size() >= 100) idCache.pollLast();
            idCache.offerFirst(id);
            return true;
        }
    }

    /**
     * The id comes from an AgentCommand or an AgentQuery and is 0 for any other object.
     */
    private void error(Object q, Exception e) {
        long id = 0;
        if (q instanceof AgentCommand) {
            id = ((AgentCommand)q).getId();
        }
        if (q instanceof AgentQuery) {
            id = ((AgentQuery)q).getId();
        }
        CmdResp resp = CmdResp.emptyResponse(uuid, id);
        resp.setStatus(CmdResp.STATUS.ERROR);
        resp.setError("Exception caught while executing command '" + q + "': " + e);
        resp.setCompleted(true);
        // send assigns a sequence number again and overwrites this one. For a fresh id, this call
        // takes 0 and send takes 1, so the response goes out with seq 1.
        resp.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(id));
        send(resp);
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones; clearing the registrations
     * leaves no command name to dispatch.
     */
    public void shutdown() {
        registrations.clear();
        executor.shutdownNow();
    }
}
