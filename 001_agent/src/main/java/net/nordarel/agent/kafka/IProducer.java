/*
 * Contract for sending one protobuf message, keyed by a long, to a named topic, with a choice of
 * compression.
 */
package net.nordarel.agent.kafka;

import com.google.protobuf.MessageLite;

public interface IProducer {
	void produce(String topicName, long key, MessageLite pbValue, boolean useCompression);
}
