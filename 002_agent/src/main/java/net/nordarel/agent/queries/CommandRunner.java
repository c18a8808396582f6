/*
 * Runs agent commands received over Kafka Streams. start builds a topology that reads commands
 * from this region's command topic, logs each one, turns it into a response through runCommand and
 * writes the result to the region's command-response topic, keeping the device address as the key
 * throughout. Only the INTERNAL discover-snmp-access command does real work, by running SNMP
 * discovery against the addressed device. Each started stream is kept so that shutdown can close
 * and clean it up.
 */
package net.nordarel.agent.queries;

import java.util.ArrayList;
import java.util.List;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.kafka.KafkaStreamsFactory;
import net.nordarel.agent.kafka.serdes.AgentDeserializer;
import net.nordarel.agent.kafka.serdes.AgentSerializer;
import net.nordarel.agent.polling_config.DiscoverPollingConfig;
import net.nordarel.agent.polling_config.PollingConfigStub;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.queries.remote.AgentCommand;
import net.nordarel.agent.queries.remote.AgentCommandResponse;
import net.nordarel.agent.snmp.query_manager.SnmpQueryManager;

import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.Consumed;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.KeyValue;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.log4j.Logger;

public class CommandRunner {
    private final static Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private final String areaName;
    private final SnmpQueryManager snmp;
    private final KafkaStreamsFactory streamsFactory;
    private final PollingConfigurationManager pollingConfigurationManager;
    private final List<KafkaStreams> streams = new ArrayList<>();

    public CommandRunner(String areaName, SnmpQueryManager snmp, KafkaStreamsFactory streamsFactory,
                         PollingConfigurationManager pollingConfigurationManager) {
        this.areaName = areaName;
        this.snmp = snmp;
        this.streamsFactory = streamsFactory;
        this.pollingConfigurationManager = pollingConfigurationManager;
    }

    public void start() {
        final StreamsBuilder builder = new StreamsBuilder();
        // The region placeholder is filled in before Utils.topic adds the area; with region north
        // the base name becomes command-north.
        String qTopic = Utils.topic(areaName, "command-{region}".replace("{region}", Utils.getMyRegion()));
        String rTopic = Utils.topic(areaName, "command-response-{region}".replace("{region}", Utils.getMyRegion()));

        builder.stream(qTopic, Consumed.with(Serdes.String(),
                Serdes.serdeFrom(new AgentSerializer<>(), new AgentDeserializer<>()))) // Serializers
                .peek((key, value) -> log.info(key + ": " + value))
                .map(this::runCommand)
                .peek((key, value) -> log.info(key + ": " + value))
                .to(rTopic, Produced.with(Serdes.String(),
                        Serdes.serdeFrom(new AgentSerializer<>(), new AgentDeserializer<>())));

        streams.add(streamsFactory.connectToRegionBalancedStream(qTopic, builder));
    }

    private KeyValue<String, AgentCommandResponse> runCommand(String address, AgentCommand q) {
        // Any command other than an INTERNAL discover-snmp-access, matched case-insensitively,
        // falls through to an empty AgentCommandResponse whose id is not copied from the command.
        switch (q.getType()) {
            case INTERNAL: // internally processed commands
                if (q.getCommand().equalsIgnoreCase("discover-snmp-access")) {
                    AgentCommandResponse resp = discoverPollingConfig(address, q);
                    resp.setId(q.getId());
                    return new KeyValue<>(address, resp);
                }
                break;
            default:
                break;
        }

        return new KeyValue<>(address, new AgentCommandResponse());
    }

    private AgentCommandResponse discoverPollingConfig(String address, AgentCommand q) {
        // A new discoverer is created for every command and shares the runner's query manager and
        // configuration manager.
        DiscoverPollingConfig dpc = new DiscoverPollingConfig(snmp, pollingConfigurationManager, 2000, 2);
        PollingConfigStub stub = dpc.discoverPollingConfig(address, q.getArgs());

        AgentCommandResponse resp = new AgentCommandResponse();
        // When discovery returns null, the reply carries the map of a default PollingConfigStub
        // rather than an empty response.
        if (stub != null) {
            resp.getResponse().putAll(stub.toMap());
        }
        else {
            resp.getResponse().putAll(new PollingConfigStub().toMap());
        }
        return resp;
    }

    public void shutdown() {
        streams.forEach(strm -> {
            // Kafka Streams allows cleanUp only on an instance that is not running, so close must
            // come first; cleanUp then deletes the instance's local state directory.
            strm.close();
            strm.cleanUp();
        });
    }
}
