package net.nordarel.agent.kafka.serdes;

import org.apache.kafka.common.serialization.Serializer;

/**
 * The serializers of the agent's legacy (Java-serialized) topics.
 */
public class NsgAgentSerdes {

    @SuppressWarnings("rawtypes")
    public static Class<? extends Serializer> serializer() {
        return AgentSerializer.class;
    }
}
