/*
 * Runs SNMP get and walk requests for this agent and sends the results to the response consumer,
 * either from an agent command or from a direct query. A command's arguments are checked, a
 * working polling configuration is found for the address, and an SNMP GET or WALK query is built
 * and handed to collect. collect runs the query on the common pool through the query manager. It
 * either streams each batch of variables as it arrives or keeps them and sends one final reply. A
 * get whose OID contains "*" becomes a walk of the prefix, filtered down to the first OID that
 * matches the whole pattern.
 */
package net.nordarel.agent.commands.impl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.SnmpResponseListener;
import net.nordarel.agent.snmp.response_listener.WildcardOid;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;

import org.apache.kafka.common.errors.SerializationException;
import org.snmp4j.Target;
import org.snmp4j.smi.OID;

public class SnmpCommand {
    protected final String uuid;
    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final DiscoverPollingConfig dpc;
    /**
     * Receives a System.nanoTime() timestamp and a response builder for every reply this class
     * sends, error replies included.
     */
    private final BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer;

    public SnmpCommand(String uuid,
                       SnmpQueryManager snmp,
                       PollingConfigurationManager pollingConfigurationManager,
                       DiscoverPollingConfig dpc,
                       BiConsumer<Long, Agent.CommandResponse.Builder> responseConsumer) {
        this.uuid = uuid;
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.dpc = dpc;
        this.responseConsumer = responseConsumer;
    }

    /**
     * Hands the error to the consumer on the common pool, so the returned future completes only
     * after the consumer has accepted it.
     */
    private CompletableFuture<Void> replyWithError(long id, String message) {
        return CompletableFuture.runAsync(() ->
            responseConsumer.accept(System.nanoTime(), CmdResp.errorResponse(uuid, id, message)));
    }

    /**
     * Arguments are agent name, address, OID and timeout in milliseconds, with an optional fifth
     * argument for max repetitions; fewer than four is answered with a usage error.
     */
    public CompletableFuture<Void> execute(Agent.Command q) {
        if (q.getArgCount() < 4) {
            return replyWithError(q.getID(), "snmp command error: usage: agent_name address oid timeout-msec [batch-size]");
        }

        String agentName = q.getArg(0);
        String address = q.getArg(1);
        String oidStr = q.getArg(2);
        String timeoutStr = q.getArg(3);

        // "all" matches in any case but the agent's own name must match exactly; a command meant
        // for another agent completes at once without any reply.
        if (!agentName.equalsIgnoreCase("all") && !agentName.equals(Utils.getMyName())) {
            return CompletableFuture.completedFuture(null);
        }
        Duration timeout;
        try {
            // For example "2500" becomes a 2.5 second timeout; text that is not a whole number is
            // answered with an error.
            timeout = Duration.ofMillis(Long.parseLong(timeoutStr));
        } catch (NumberFormatException e) {
            return replyWithError(q.getID(), "snmp command error: can not parse timeout value '" + timeoutStr + "'");
        }

        // A null stub means no polling configuration was found for the address, so an error is
        // sent instead of querying.
        PollingConfigStub stub = dpc.discoverPollingConfig(address);
        if (stub == null) {
            return replyWithError(q.getID(), "Can not find working polling configuration for '" + address + "'");
        }

        PollingConfiguration pollingConfiguration;
        try {
            // A PollingConfigError's message is sent back as the error text.
            pollingConfiguration = pollingConfigurationManager.getByName(stub.getName());
        } catch (PollingConfigError e) {
            return replyWithError(q.getID(), e.getMessage());
        }

        // build query
        Agent.Query.Builder query = Agent.Query.newBuilder().setAddress(address);
        String command = q.getCommand();
        WildcardOid wildcard = null;
        // Only snmpget treats "*" as a wildcard; an snmpwalk OID is passed through unchanged.
        if (command.equals("snmpget") && oidStr.contains("*")) {
            // wildcard get: walk the OID before the first ".*" and reply with the first OID that matches the whole pattern
            OID baseOid = null;
            try {
                wildcard = new WildcardOid(oidStr);
                // The walk starts at everything before the first ".*", e.g.
                // "1.3.6.1.2.1.2.2.1.*.5" walks "1.3.6.1.2.1.2.2.1". A "*" not preceded by "."
                // makes indexOf return -1, substring throw, and baseOid stay null.
                baseOid = new OID(oidStr.substring(0, oidStr.indexOf(".*")));
            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                // a part that is neither a number nor "*", or no ".*" to split the OID at
            }
            if (baseOid == null || !baseOid.isValid()) {
                return replyWithError(q.getID(), "snmp command error: invalid wildcard OID '" + oidStr + "'");
            }
            query.setSNMP(SNMP.Query.newBuilder().setType(SNMP.Query.Type.WALK).addOID(baseOid.toString()));
        } else if (command.equals("snmpget")) {
            query.setSNMP(SNMP.Query.newBuilder().setType(SNMP.Query.Type.GET).addOID(oidStr));
        } else if (command.equals("snmpwalk")) {
            query.setSNMP(SNMP.Query.newBuilder().setType(SNMP.Query.Type.WALK).addOID(oidStr));
        } else {
            return replyWithError(q.getID(), "unsupported  snmp command " + command);
        }
        // Without a fifth argument max repetitions is not set, so the query builder's default is
        // what reaches snmp.run.
        if (q.getArgCount() >= 5) {
            try {
                query.setMaxRepetitions(Integer.valueOf(q.getArg(4)));
            } catch (NumberFormatException e) {
                return replyWithError(q.getID(), "Bad number for agent query chunk size: " + q.getArg(4));
            }
        }

        // Command replies are streamed batch by batch.
        return collect(q.getID(), query.build(), pollingConfiguration, timeout, true, wildcard);
    }

    /**
     * Direct queries use their own timeout, are not streamed and have no wildcard, so all values
     * arrive in one final reply.
     */
    public CompletableFuture<Void> execute(Agent.Query q, PollingConfiguration pollingConfiguration) {
        return collect(q.getID(), q, pollingConfiguration, Duration.ofMillis(q.getTimeoutMs()), false, null);
    }

    /**
     * A new collector is made per call, and its timeout and two retries are set before the async
     * task reads its target.
     */
    private CompletableFuture<Void> collect(long id, Agent.Query query, PollingConfiguration pollingConfiguration, Duration timeout, boolean stream, WildcardOid wildcard) {
        String address = query.getAddress();
        SnmpCollector snmpCollector = new SnmpCollector(snmp, address, pollingConfiguration);
        snmpCollector.setTimeout(timeout);
        snmpCollector.setRetries(2);

        return CompletableFuture.runAsync(() -> {
            // the collector's target carries the timeout and retries set above
            Target target = snmpCollector.getTarget();
            SnmpResponseListener listener = SnmpResponseListener.factory(query.getSNMP()).apply(pollingConfiguration);
            // Kept across interceptor calls: result holds what goes into the final reply,
            // resultCount feeds only debug output, and wildcardMatched makes a wildcard get keep
            // at most one variable over all batches.
            List<SNMP.Variable> result = new ArrayList<>();
            AtomicInteger resultCount = new AtomicInteger(0);
            AtomicBoolean wildcardMatched = new AtomicBoolean(false);
            listener.addInterceptor((ov) -> {
                // process results
                List<SNMP.Variable> intermediateResults = new ArrayList<>();
                // Each interceptor call gets one batch of OID-to-variable entries.
                for (Map.Entry<OID, SNMP.Variable> entry: ov.entrySet()) {
                    SNMP.Variable v = entry.getValue();
                    // End of the MIB view ends the query: values kept earlier in this batch join
                    // result, the final reply is marked completed, and entries after the marker
                    // are ignored.
                    if (v.getValueCase() == SNMP.Variable.ValueCase.END_OF_MIB_VIEW) {
                        result.addAll(intermediateResults);
                        resultCount.addAndGet(result.size());
                        if (Utils.getDebugLevel() > 2) System.out.println("end of MIB: returning " + result.size() + " values (total " + resultCount.get() + ") " + result.get(0).getOID() + " --> " + result.get(result.size() -1).getOID());
                        reply(id, result, true, false);
                        return;
                    }
                    // A timeout sends what has been gathered so far with status TIMEOUT and
                    // completed left false.
                    if (v.getValueCase() == SNMP.Variable.ValueCase.TIMEOUT) {
                        result.addAll(intermediateResults);
                        reply(id, result, false, true);
                        return;
                    }
                    // The first matching OID flips the flag and is kept; later matches fail
                    // compareAndSet and are skipped, as are OIDs that do not match.
                    if (wildcard != null && (!wildcard.matches(entry.getKey()) || !wildcardMatched.compareAndSet(false, true))) {
                        continue; // a wildcard get keeps only the first OID that matches
                    }
                    // The OID from the map key is written into the variable so each reply carries
                    // its OID.
                    intermediateResults.add(v.toBuilder().setOID(entry.getKey().toString()).build());
                }
                // When streaming, each batch is sent at once, but an empty batch of a wildcard get
                // is not. Otherwise it is added to result for the final reply. E.g. a streamed
                // walk with batches of 10 and 10 and then 4 values before the end marker sends 10,
                // 10, then a completed reply with 4.
                if (stream && (wildcard == null || !intermediateResults.isEmpty())) {
                    Agent.CommandResponse.Builder b = Agent.CommandResponse.newBuilder()
                            .setAgent(Utils.getMyName())
                            .setAgentAddress(Utils.getHostAddress())
                            .setUUID(uuid)
                            .setID(id);
                    b.addAllResponse(intermediateResults);
                    resultCount.addAndGet(intermediateResults.size());
                    if (Utils.getDebugLevel() > 2) System.out.println("streaming " + intermediateResults.size() + " values back (total " + resultCount.get() + ") " + intermediateResults.get(0).getOID() + " --> " + intermediateResults.get(intermediateResults.size() -1).getOID());
                    responseConsumer.accept(System.nanoTime(), b);
                } else
                    result.addAll(intermediateResults);
            });
            // go!
            snmp.run(pollingConfiguration, target, query.getSNMP(), query.getMaxRepetitions(), listener);
        });
    }

    /**
     * Puts every collected value into one response with exit status 0 and status OK or TIMEOUT.
     */
    private void reply(long id, List<SNMP.Variable> result, boolean completed, boolean timedOut) {
        Agent.CommandResponse.Builder response = Agent.CommandResponse.newBuilder();
        response.setUUID(uuid);
        response.setID(id);
        response.setAgentAddress(Utils.getHostAddress());
        response.setAgent(Utils.getMyName());
        try {
            result.forEach(response::addResponse);
            response.setExitStatus(0);
            response.setCompleted(completed);
            response.setStatus(timedOut
                    ? Agent.CommandResponse.Status.TIMEOUT
                    : Agent.CommandResponse.Status.OK
            );
        }
        catch (SerializationException e) {
            // The error path marks the reply finished with status ERROR; the return still runs the
            // finally block, so the consumer gets this response too.
            response.setExitStatus(-1);
            response.setCompleted(true);
            response.setStatus(Agent.CommandResponse.Status.ERROR);
            response.setError(e.getMessage());
            return;
        }
        finally {
            // Runs on both paths, so every call to reply hands exactly one response to the
            // consumer.
            responseConsumer.accept(System.nanoTime(), response);
        }
    }
}
