package net.nordarel.agent.kafka.serdes;

import com.google.protobuf.MessageLite;

import org.apache.kafka.common.serialization.Serializer;

/**
 * Writes any Protobuf message as its wire bytes; the inverse of ProtoBufDeserializer.
 */
public class ProtoBufSerializer implements Serializer<MessageLite> {

    @Override
    public byte[] serialize(String topic, MessageLite data) {
        return data == null ? null : data.toByteArray();
    }
}
