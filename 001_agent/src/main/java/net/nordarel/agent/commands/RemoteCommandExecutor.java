/*
 * Receives commands and SNMP queries, drops those meant for another region, and hands the rest to
 * handlers that publish responses to this area's and region's "command-responses" topic. The
 * constructor registers the handlers by command name, and executeRemoteCommand looks each command
 * up by that name. executeRemoteQuery goes straight to the shared SnmpCommand with a polling
 * configuration built from the named one. Both paths turn a thrown exception or a failed future
 * into a completed ERROR response. Commands are deduplicated by id through a timestamp cache, and
 * every outgoing response gets the next sequence number for its id before it is produced.
 */
package net.nordarel.agent.commands;

import com.typesafe.config.Config;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.nordarel.agent.commands.impl.DiscoverPollingConfigCommand;
import net.nordarel.agent.commands.impl.FPing;
import net.nordarel.agent.commands.impl.Ping;
import net.nordarel.agent.commands.impl.Restart;
import net.nordarel.agent.commands.impl.SnmpCommand;
import net.nordarel.agent.commands.impl.TailFile;
import net.nordarel.agent.commands.impl.Traceroute;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.IProducer;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;

public class RemoteCommandExecutor {

    private final Logger log;
    private final String uuid;
    private final String region;
    private final IProducer producer;
    private final PollingConfigurationManager pollingConfigurationManager;
    /**
     * Maps a command name to its handler; the skip-list map can be read and written concurrently,
     * and register silently replaces an existing name.
     */
    private final Map<String, Function<Agent.Command, CompletableFuture<Void>>> registrations = new ConcurrentSkipListMap<>();
    private final String rTopic;
    /**
     * Maps a command id to the time in ms when it was last received; executeRemoteCommand uses it
     * to drop repeated ids.
     */
    private final Map<Long, Long> cache = new ConcurrentHashMap<>();
    private final SnmpCommand snmpCommand;

    public RemoteCommandExecutor(String uuid, String areaName, String region, SnmpQueryManager snmp,
            Consumer<String> restarter, Supplier<Config> configSupplier,
            IProducer producer,
            PollingConfigurationManager pollingConfigurationManager) {
        this.uuid = uuid;
        this.region = region;
        this.producer = producer;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.rTopic = Utils.topic(areaName, "command-responses", region);

        DiscoverPollingConfig dpc = new DiscoverPollingConfig(snmp, pollingConfigurationManager, Duration.ofSeconds(2), 2);
        // One SnmpCommand serves snmpget, snmpwalk and every remote query, and it shares the
        // discovery helper with the discover-snmp-access handler.
        snmpCommand = new SnmpCommand(uuid, snmp, pollingConfigurationManager, dpc, this::sendResponse);

        register("fping", new FPing(uuid, configSupplier, this::sendResponse)::fping);
        register("traceroute", new Traceroute(uuid, this::sendResponse)::traceroute);
        register("ping", new Ping(uuid, this::sendResponse)::ping);
        register("restart", new Restart(uuid, restarter, this::sendResponse)::execute);
        register("tail", new TailFile(uuid, this::sendResponse)::execute);
        register("snmpget", snmpCommand::execute);
        register("snmpwalk", snmpCommand::execute);
        // This handler gets send rather than sendResponse, so each of its responses is keyed by
        // System.nanoTime() at the moment of sending.
        register("discover-snmp-access", new DiscoverPollingConfigCommand(uuid, dpc, this::send)::execute);

        log = LoggerFactory.getLogger(getClass().getName(), "commands.log");
    }

    /**
     * The handler supplies the key, so all the lines of one external command can share a key; the
     * sequence number is assigned here, just before the response is produced.
     */
    private void sendResponse(final Long key, final Agent.CommandResponse.Builder response) {
        response.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(response.getID()));
        this.producer.produce(this.rTopic, key, response.build(), false);
    }

    public void register(String cmd, Function<Agent.Command, CompletableFuture<Void>> callback) {
        registrations.put(cmd, callback);
    }

    /**
     * Has no body; calling it has no effect.
     */
    public void start() {

    }

    public void executeRemoteQuery(Agent.Query agentQuery) {
        log.info(agentQuery);

        // Only SNMP queries are handled; any other query case gets an error response at once.
        if (agentQuery.getQCase() != Agent.Query.QCase.SNMP) {
            error(agentQuery, "Unsupported query type " + agentQuery.getQCase());
            return;
        }

        try {
            String aRegion = agentQuery.getExecuteOnRegion();
            // Runs the query only when the target region is empty, meaning any region, or equals
            // this agent's region. For example, with region "eu" and target "us" it returns
            // silently and sends no response.
            if (aRegion == null || !(aRegion.isEmpty() || aRegion.equals(region))) {
                return;
            }

            PollingConfiguration pollingConfiguration = pollingConfigurationManager
                    .getByName(agentQuery.getPollingConfigName());
            // The query's context is set on a new PollingConfiguration built from the named one,
            // not on the object returned by the manager.
            PollingConfiguration copyPc = new PollingConfiguration(pollingConfiguration);
            copyPc.setContext(agentQuery.getContext());

            // A failure inside the asynchronous run is logged and reported as an error response;
            // returning null completes the recovered future.
            snmpCommand.execute(agentQuery, copyPc).exceptionally(e -> {
                log.error("", e);
                error(agentQuery, e.toString());
                return null;
            });

        } catch (Exception e) {
            log.error("", e);
            error(agentQuery, e.toString());
        }
    }

    public void executeRemoteCommand(Agent.Command command) {
        log.info(command);

        try {
            long id = command.getID();
            // put returns the previous timestamp, so a non-null result means the id was seen
            // within the last minute. The repeat still refreshes the timestamp, and ids for other
            // regions are cached as well.
            if (cache.put(id, System.currentTimeMillis()) != null) {
                return;
            }

            String cRegion = command.getExecuteOnRegion();
            if (cRegion == null || !(cRegion.isEmpty() || cRegion.equals(region))) {
                return;

            }
            if (registrations.containsKey(command.getCommand())) {
                registrations.get(command.getCommand()).apply(command).exceptionally(e -> {
                    log.error("", e);
                    error(command, e.toString());
                    return null;
                });
            } else {
                // An unknown command name gets a completed ERROR response that names the command.
                Agent.CommandResponse.Builder resp = CmdResp.emptyResponse(uuid, id);
                resp.setStatus(Agent.CommandResponse.Status.ERROR);
                resp.setError("Unknown command '" + command.getCommand() + "'");
                resp.setCompleted(true);
                send(resp);
            }
            // Purging happens only after a command that passed the duplicate and region checks and
            // threw nothing.
            purgeCache();

        } catch (Exception e) {
            log.error("", e);
            error(command, e.toString());
        }
    }

    private void purgeCache() {
        // Removes entries older than one minute. For example, at 120000 ms the cutoff is 60000, so
        // an entry stamped 59000 is removed and one stamped 61000 is kept.
        long cutOffTime = System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(1);
        cache.keySet().removeIf(id -> cache.get(id) < cutOffTime);
    }

    /**
     * Takes the id from whichever of the four known types q is; any other object leaves the id at
     * 0. The error text includes q's toString.
     */
    private void error(Object q, String msg) {
        long id = 0;
        if (q instanceof AgentCommand) {
            id = ((AgentCommand) q).getId();
        }

        if (q instanceof AgentQuery) {
            id = ((AgentQuery) q).getId();
        }

        if (q instanceof Agent.Command) {
            id = ((Agent.Command) q).getID();
        }

        if (q instanceof Agent.Query) {
            id = ((Agent.Query) q).getID();
        }

        Agent.CommandResponse.Builder resp = CmdResp.emptyResponse(uuid, id);
        resp.setStatus(Agent.CommandResponse.Status.ERROR);
        resp.setError("Exception caught while executing command '" + q + "': " + msg);
        resp.setCompleted(true);
        resp.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(id));
        send(resp);
    }

    /**
     * Keys each response by System.nanoTime() at the moment of sending, unlike sendResponse, where
     * the caller supplies the key.
     */
    private void send(Agent.CommandResponse.Builder response) {
        log.info(response);
        response.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(response.getID()));
        producer.produce(rTopic, System.nanoTime(), response.build(), false);
    }

    /**
     * With the handlers cleared, any later command gets an "Unknown command" response.
     */
    public void shutdown() {
        registrations.clear();
    }
}
