package net.nordarel.agent.kafka.serdes.impl;

import java.io.Serializable;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.common.serialization.Deserializer;

/**
 * Reads the Java-serialized objects of the legacy topic, gzipped or not; the inverse of
 * AgentSerializer.
 */
public class AgentDeserializer implements Deserializer<Serializable> {

    @Override
    public Serializable deserialize(String topic, byte[] data) {
        return (Serializable) Utils.deserializeObjectFromBytes(data);
    }
}
