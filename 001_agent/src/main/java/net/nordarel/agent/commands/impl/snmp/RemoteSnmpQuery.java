/*
 * Runs a prebuilt SNMP query carried by an AgentQuery and streams each result to the reply topic
 * through BaseCmd.send. No discovery happens: the polling configuration is fixed at construction,
 * and the address, query and timeout all come from the AgentQuery.
 */
package net.nordarel.agent.commands.impl.snmp;

import java.io.Serializable;

import net.nordarel.agent.commands.AgentQuery;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.commands.impl.BaseCmd;
import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.agent.polling_config.PollingConfiguration;
import net.nordarel.agent.snmp.query.Query;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.log4j.Logger;

public class RemoteSnmpQuery extends BaseCmd {
    private final Logger log;
    private final String uuid;
    private final PollingConfiguration pollingConfiguration;
    private final SnmpQueryManager snmp;

    public RemoteSnmpQuery(String uuid, SnmpQueryManager snmp, PollingConfiguration pollingConfiguration, String rTopic, KafkaProducer<Long, Serializable> producer) {
        super(rTopic, producer);
        this.uuid = uuid;
        this.snmp = snmp;
        this.pollingConfiguration = pollingConfiguration;
        log = LoggerFactory.getLogger(getClass().getName(), "snmp.log");
    }

    public CmdResp execute(AgentQuery q) {
        String address = q.getAddress();
        Query query = q.getQuery();
        long timeoutMs = q.getTimeoutMs();

        // a single key is used for all responses of this query
        long key = System.nanoTime();
        try {
            // Failures while building the target or starting the query, such as the
            // IllegalStateException for a target that cannot be built, are caught here and
            // reported as an error response under the same key.
            new SnmpCommand(uuid, snmp, pollingConfiguration)
                .executeSnmpQuery(q.getId(), address, query, timeoutMs, cmdResp -> sendResp(key, cmdResp));
        } catch (Exception e) {
            log.error("", e);
            sendResp(key, CmdResp.errorResponse(uuid, q.getId(), "Exception caught while executing command '" + q + "': " + e));
        }
        // Results arrive only through the callback, so the caller always gets null.
        return null;
    }

    private void sendResp(long key, CmdResp response) {
        send(response.getId(), key, response);
    }
}
