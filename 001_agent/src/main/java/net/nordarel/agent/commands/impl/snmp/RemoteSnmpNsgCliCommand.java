/*
 * Turns a text SNMP command ('snmpget' or 'snmpwalk' with a host, an OID and an optional timeout)
 * into an SNMP query and publishes the results asynchronously to the reply topic. execute
 * validates the arguments. wildcardGet, snmpGet and snmpWalk each discover a polling configuration
 * for the host and hand the query to SnmpCommand, whose callback ends in the private send.
 * Argument errors come back as the return value; everything else travels through Kafka, and
 * execute returns null.
 */
package net.nordarel.agent.commands.impl.snmp;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.nordarel.agent.commands.AgentCommand;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.commands.impl.BaseCmd;
import net.nordarel.agent.common.Utils;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query.GetQuery;
import net.nordarel.agent.snmp.query.WalkQuery;
import net.nordarel.agent.snmp.query.WildcardGetQuery;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;
import net.nordarel.agent.snmp.response_listener.WildcardOid;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

public class RemoteSnmpNsgCliCommand extends BaseCmd {
    private final Logger log;
    private final String uuid;
    private final SnmpQueryManager snmp;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final DiscoverPollingConfig dpc;

    public RemoteSnmpNsgCliCommand(String uuid, SnmpQueryManager snmp, PollingConfigurationManager pollingConfigurationManager, DiscoverPollingConfig dpc, String rTopic, KafkaProducer<Long, Serializable> producer) {
        super(rTopic, producer);
        this.uuid = uuid;
        this.snmp = snmp;
        this.pollingConfigurationManager = pollingConfigurationManager;
        this.dpc = dpc;
        log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    /**
     * Arguments are host, OID and an optional timeout in milliseconds. For example, snmpget with
     * args [host, 1.3.6.1.2.1.1.1.0, 500] runs a plain get with a 500 ms timeout, while a missing
     * third argument leaves the 2000 ms default.
     */
    public CmdResp execute(AgentCommand q) {
        long id = q.getId();
        List<String> args = q.getArgs();
        if (args.size() < 2) {
            return CmdResp.errorResponse(uuid, id, "snmp command error: at least 2 arguments are required");
        }
        long timeoutMs = 2000;
        if (q.getArgs().size() > 2) {
            try {
               timeoutMs = Long.parseLong(q.getArgs().get(2));
            } catch (NumberFormatException e) {
                return CmdResp.errorResponse(uuid, id, "snmp command error: can not parse timeout value '" + q.getArgs().get(2) + "'");
            }
        }
        String address = q.getArgs().get(0);
        String oid = q.getArgs().get(1);
        try {
            // An snmpget OID containing '*' anywhere is routed to the wildcard path, while
            // snmpwalk passes the OID straight to new OID.
            switch (q.getCommand()) {
                case "snmpget":
                    if (oid.contains("*")) {
                        return wildcardGet(id, oid, address, timeoutMs);
                    }
                    return snmpGet(id, oid, address, timeoutMs);
                case "snmpwalk":
                    return snmpWalk(id, oid, address, timeoutMs);
                default:
                    return CmdResp.errorResponse(uuid, id, "snmp command error: unknown snmp command '" + q.getCommand() + "'");
            }
        } catch (PollingConfigError e) {
            log.error("", e);
            send(CmdResp.errorResponse(uuid, id, e.getMessage()));
        } catch (Exception e) {
            log.error("", e);
            send(CmdResp.errorResponse(uuid, id, "Exception caught while executing command 'snmpwalk': " + e));
        }
        return null;
    }


    private CmdResp wildcardGet(long id, String handle, String address, long timeoutMs) throws PollingConfigError {
        // extract the base numeric part of OID before the first ".*", e.g.
        // 1.3.6.1.2.1.2.2.1.2.*        => 1.3.6.1.2.1.2.2.1.2
        // 1.3.6.1.2.1.2.2.1.16.*       => 1.3.6.1.2.1.2.2.1.16
        int firstWildcard = handle.indexOf(".*");
        // An OID with '*' but no '.*', such as 1.3.6*, makes indexOf return -1, so substring
        // throws and the generic catch in execute reports it.
        String baseOid = handle.substring(0, firstWildcard);
        OID oid = new OID(baseOid);
        if (oid.isValid()) {
            PollingConfiguration pollingConfiguration = discoverPollingConfiguration(address);
            log.info(Utils.logPrefix(address, "Wildcard SNMP GET id=" + id + ", handle=" + handle + ", walk oid=" + oid));
            WildcardGetQuery query = new WildcardGetQuery();
            // The walk starts at the base OID, while the full handle is kept on the query so
            // SnmpCommand can log it.
            query.setWildcardOid(new WildcardOid(handle));
            query.addOid(oid);
            new SnmpCommand(uuid, snmp, pollingConfiguration).executeSnmpQuery(id, address, query, timeoutMs,
                    resp -> {
                        // a get op returns only the first binding that matches the wildcard
                        List<VariableBinding> bindings = resp.getResponse();
                        WildcardOid wcoid = new WildcardOid(handle);

                        // SnmpCommand sorts the bindings by OID, so findFirst yields the lowest
                        // matching OID. With no match, an empty list is sent, not an error.
                        Optional<VariableBinding> first = bindings.stream()
                                .filter(binding -> wcoid.matches(binding.getOid()))
                                .findFirst();
                        if (first.isPresent()) {
                            resp.setResponse(Collections.singletonList(first.get()));
                        } else {
                            resp.setResponse(Collections.emptyList());
                        }

                        send(resp);
                    });
        } else {
            // An invalid base OID is reported through Kafka; no query runs and the caller still
            // receives null.
            String err = "Invalid base OID for the 'wildcard' snmp get '" + handle + "'; tried '" + baseOid + "'";
            log.error(err);
            send(CmdResp.errorResponse(uuid, id, err));
        }
        return null;
    }

    /**
     * Unlike the wildcard path, the OID string goes straight into new OID without a validity
     * check.
     */
    private CmdResp snmpGet(long id, String oid, String address, long timeoutMs) throws PollingConfigError {
        PollingConfiguration pollingConfiguration = discoverPollingConfiguration(address);
        GetQuery query = new GetQuery();
        query.addOid(new OID(oid));
        new SnmpCommand(uuid, snmp, pollingConfiguration).executeSnmpQuery(id, address, query, timeoutMs, this::send);
        return null;
    }

    private CmdResp snmpWalk(long id, String oid, String address, long timeoutMs) throws PollingConfigError {
        PollingConfiguration pollingConfiguration = discoverPollingConfiguration(address);
        WalkQuery query = new WalkQuery();
        query.addOid(new OID(oid));
        new SnmpCommand(uuid, snmp, pollingConfiguration).executeSnmpQuery(id, address, query, timeoutMs, this::send);
        return null;
    }

    /**
     * Asks discovery for a stub naming a working configuration for the host and resolves it by
     * name. A null stub becomes a PollingConfigError, which execute turns into an error response.
     */
    @NotNull
    private PollingConfiguration discoverPollingConfiguration(String address) throws PollingConfigError {
        PollingConfigStub stub = dpc.discoverPollingConfig(address);
        if (stub == null) {
            throw new PollingConfigError("Can not find working polling configuration for '" + address + "'");
        }
        return pollingConfigurationManager.getByName(stub.getName());
    }

    private void send(CmdResp response) {
        // A fresh nanoTime key per response means the responses of one command carry different
        // Kafka keys, unlike RemoteSnmpQuery, which reuses one key for a whole query.
        long key = System.nanoTime();
        send(response.getId(), key, response);
    }
}
