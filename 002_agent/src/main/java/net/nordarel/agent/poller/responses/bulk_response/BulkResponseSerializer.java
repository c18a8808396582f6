/*
 * Turns a BulkResponse into bytes through Utils.serializeObjectAsBytes. An IOException is logged
 * and replaced by a shared empty array, so the record is still sent.
 */
package net.nordarel.agent.poller.responses.bulk_response;

import java.io.IOException;
import java.util.Map;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class BulkResponseSerializer implements Serializer<BulkResponse> {
    private static final Logger log = Logger.getLogger(Thread.currentThread().getStackTrace()[1].getClassName());
    private static final byte[] EMPTY_BYTES = {};

    public BulkResponseSerializer() {
    }

    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    public byte[] serialize(String topic, BulkResponse objectToSerialize) {
        try {
            return Utils.serializeObjectAsBytes(objectToSerialize, true);
        } catch (IOException e) {
            log.error("", e);
            // The empty array is what BulkResponseDeserializer will receive, and it hands those
            // bytes to Utils unchecked.
            return EMPTY_BYTES;
        }
    }

    public void close() {
    }
}
