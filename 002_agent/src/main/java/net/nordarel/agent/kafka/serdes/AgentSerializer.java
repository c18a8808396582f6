/*
 * Kafka serializer for any Serializable type that hands each object to
 * Utils.serializeObjectAsBytes and, on an IOException, logs it and returns an empty byte array
 * instead of throwing.
 */
package net.nordarel.agent.kafka.serdes;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

import net.nordarel.agent.common.Utils;
import net.nordarel.agent.json.JsonObjectMapperFactory;

import org.apache.kafka.common.serialization.Serializer;
import org.apache.log4j.Logger;

public class AgentSerializer<T extends Serializable> implements Serializer<T> {

    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());

    private static final ObjectMapper mapper = JsonObjectMapperFactory.createUnIndentedMapper();
    private static final byte[] EMPTY_BYTES = new byte[0];

    public AgentSerializer() {
    }

    /**
     * No settings are read, so keys and values are handled the same way.
     */
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {

    }

    @Override
    public byte[] serialize(String topic, T object) {
        try {
            return Utils.serializeObjectAsBytes(object, true);
        } catch (IOException e) {
            log.error("",e);
            return EMPTY_BYTES;
        }
    }

    @Override
    public void close() {

    }
}
