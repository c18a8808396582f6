/*
 * Passes the record bytes to Utils.deserializeObjectFromBytes and casts the result. If that result
 * is some other type, the cast throws ClassCastException.
 */
package net.nordarel.agent.poller.responses.bulk_response;

import java.util.Map;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.common.serialization.Deserializer;

public class BulkResponseDeserializer implements Deserializer<BulkResponse> {

    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    public BulkResponse deserialize(String topic, byte[] data) {
        return (BulkResponse) Utils.deserializeObjectFromBytes(data);
    }

    public void close() {
    }
}
