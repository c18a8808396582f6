/*
 * Answers SNMP queries received over Kafka: start builds a stream that reads AgentQuery values
 * from the region's query topic, passes each record through query, and writes the
 * AgentQueryResponse under the same key to the region's query-response topic. query builds an
 * SnmpCollector for the query's address and named polling configuration. Each stream obtained in
 * start is kept in a list so shutdown can close and clean it up.
 */
package net.nordarel.agent.queries;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaStreamsFactory;
import net.nordarel.agent.kafka.serdes.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.AgentSerializer;
import net.nordarel.agent.polling_config.PollingConfigError;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.collector.SnmpCollector;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.Consumed;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.log4j.Logger;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class QueryRunner {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());
    private final String areaName;
    private final SnmpQueryManager snmp;
    private final KafkaStreamsFactory streamsFactory;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final List<KafkaStreams> streams = new ArrayList<>();

    public QueryRunner(
            String areaName,
            SnmpQueryManager snmp,
            KafkaStreamsFactory streamsFactory,
            PollingConfigurationManager pollingConfigurationManager
    ) {
        this.areaName = areaName;
        this.snmp = snmp;
        this.streamsFactory = streamsFactory;
        this.pollingConfigurationManager = pollingConfigurationManager;
    }


    public void start() {
        StreamsBuilder builder = new StreamsBuilder();
        // Both names substitute the local region, so query-{region} with region eu becomes
        // query-eu before it is passed to Utils.topic with the area.
        String qTopic = Utils.topic(areaName, "query-{region}".replace("{region}", Utils.getMyRegion()));
        String rTopic = Utils.topic(areaName, "query-response-{region}".replace("{region}", Utils.getMyRegion()));

        builder
                .stream(qTopic, Consumed.with(Serdes.String(), Serdes.serdeFrom(new AgentSerializer<AgentQuery>(), new AgentDeserializer<AgentQuery>())))
                .peek((k, v) -> log.info(v))
                .map(this::query)
                .peek((k, v) -> log.info(v))
                .to(rTopic, Produced.with(Serdes.String(), Serdes.serdeFrom(new AgentSerializer<AgentQueryResponse>(), new AgentDeserializer<AgentQueryResponse>())));


        // The factory is given the input topic along with the topology; calling start again adds a
        // second stream to the list.
        streams.add(streamsFactory.connectToRegionBalancedStream(qTopic, builder));

    }

    /**
     * The record key is passed through unchanged as the response key; the device address actually
     * queried comes from q.getAddress().
     */
    private KeyValue<String, AgentQueryResponse> query(String address, AgentQuery q) {
        AgentQueryResponse response = new AgentQueryResponse();
        // The id is copied first, so a response carrying it still goes out when the configuration
        // lookup fails.
        response.setId(q.getId());
        try {
            SnmpCollector collector = new SnmpCollector(snmp, q.getAddress(), pollingConfigurationManager.getByName(q.getPollingConfigName()));
            collector.setRetries(q.getRetries());
            collector.setTimeout(q.getTimeoutMs());
            // Set on the shared query manager, not on this collector.
            snmp.setMaxRepetitions(q.getMaxRepetitions());
            Map<OID, Variable> resp = collector.execute(q.getQuery());
            response.setResponse(resp);
        } catch (PollingConfigError e) {
            log.error("", e);
        }


        return new KeyValue<>(address, response);
    }

    public void shutdown() {
        streams.forEach(strm -> {
            // close comes first because Kafka Streams refuses cleanUp on an instance that is still
            // running.
            strm.close();
            strm.cleanUp();
        });
    }
}
