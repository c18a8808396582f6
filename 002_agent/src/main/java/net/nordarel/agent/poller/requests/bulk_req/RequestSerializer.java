/*
 * Writes a BulkRequest as compact JSON bytes for Kafka using the same mapper factory as
 * RequestDeserializer. If Jackson cannot write the object, an empty array is returned instead, and
 * RequestDeserializer reads that back as null.
 */
package net.nordarel.agent.poller.requests.bulk_req;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

import net.nordarel.agent.json.JsonObjectMapperFactory;
import net.nordarel.agent.poller.requests.BulkRequest;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class RequestSerializer implements Serializer<BulkRequest> {
    private static final Logger log = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    /**
     * This array is returned on a write failure instead of null, so the producer still gets a byte
     * array and sends a zero-length record.
     */
    private static final byte[] EMPTY_BYTES = {};

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @Override
    public byte[] serialize(String topic, BulkRequest data) {
        try {
            return mapper.writeValueAsBytes(data);
        } catch (JsonProcessingException e) {
            // The failure is only logged. The caller cannot tell an empty result from a real
            // payload except by its length.
            log.error("", e);
        }
        return EMPTY_BYTES;
    }

    @Override
    public void close() {
    }
}
