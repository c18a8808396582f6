/*
 * Reads Kafka record bytes as a JSON TimedPartitionedBulkRequest. The null, empty and failure
 * rules match RequestDeserializer, written as an if/else with an explicit return in each branch.
 */
package net.nordarel.agent.poller.requests.timed_polling_req;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class TimedPartitionedBulkRequestDeserializer implements Deserializer<TimedPartitionedBulkRequest> {
    private static final Logger log = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    public TimedPartitionedBulkRequestDeserializer() {
    }

    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    public TimedPartitionedBulkRequest deserialize(String topic, byte[] bytes) {
        // Both a null record and a zero-length record skip parsing, so Jackson is never asked to
        // read an empty input.
        if (bytes != null && bytes.length != 0) {
            try {
                return mapper.readValue(bytes, TimedPartitionedBulkRequest.class);
            } catch (IOException e) {
                // A malformed payload is logged and turned into null. The caller must null-check
                // rather than catch an exception.
                log.error("", e);
                return null;
            }
        } else {
            return null;
        }
    }

    public void close() {
    }
}
