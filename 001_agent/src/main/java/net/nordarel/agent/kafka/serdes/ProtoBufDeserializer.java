/*
 * Kafka deserializer that turns bytes into a Protobuf message whose class is named by the
 * "nsg.protobuf.deserialize" config entry. configure must run before deserialize, because it sets
 * the parser that deserialize uses.
 */
package net.nordarel.agent.kafka.serdes;

import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.google.protobuf.Parser;

import java.lang.reflect.Method;
import java.util.Map;

import org.apache.kafka.common.errors.SerializationException;
import org.apache.kafka.common.serialization.Deserializer;

public class ProtoBufDeserializer<T extends MessageLite> implements Deserializer<T> {
    public static final String NSG_PROTOBUF_DESERIALIZE = "nsg.protobuf.deserialize";
    private Parser<T> parser;

    /**
     * Calls the named class's static parser() method by reflection. A missing entry, an unknown
     * class or an absent method ends in RuntimeException. The same key is read whether this
     * instance handles keys or values.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
        String className = (String) configs.get(NSG_PROTOBUF_DESERIALIZE);
        try {
            Class<?> clazz = Class.forName(className);
            Method parserMethod = clazz.getMethod("parser");
            parser = (Parser<T>) parserMethod.invoke(null);

        } catch (Exception e) {
            throw new RuntimeException("Unable to load Protobuf serialization class " + className);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public T deserialize(String topic, byte[] data) {
        // Bytes that do not form a valid message of the configured type are reported as Kafka's
        // SerializationException.
        try {
            return (T) parser.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            throw new SerializationException("Error deserializing from Protobuf message", e);
        }
    }


    @Override
    public void close() {

    }
}
