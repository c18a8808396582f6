/*
 * Turns Kafka record bytes into a BulkRequest by reading them as JSON with a shared Jackson
 * mapper. Null or empty input and parse failures all produce null, so consumers must treat a null
 * value as "no request" rather than expecting an exception.
 */
package net.nordarel.agent.poller.requests.bulk_req;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.poller.requests.BulkRequest;

import org.apache.kafka.common.serialization.Deserializer;
import org.apache.log4j.Logger;

public class RequestDeserializer implements Deserializer<BulkRequest> {
    /**
     * getStackTrace()[1] is the static initializer's own frame, so the logger is named after this
     * class without hard-coding it.
     */
    private static final Logger log = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();

    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    public BulkRequest deserialize(String topic, byte[] data) {
        // Kafka passes null for tombstone records, and an empty array is what RequestSerializer
        // emits when it fails, so both are mapped to null before Jackson sees them.
        if (data == null || data.length == 0) return null;
        try {
            return mapper.readValue(data, BulkRequest.class);
        } catch (IOException e) {
            // The parse error is logged with an empty message and swallowed, so one malformed
            // record becomes null instead of stopping the consumer.
            log.error("", e);
        }
        return null;
    }

    public void close() {
    }
}
