/*
 * Base for command handlers that publish CmdResp results to a Kafka reply topic. Subclasses call
 * send, which stamps a sequence number and hands the record to the producer asynchronously.
 */
package net.nordarel.agent.commands.impl;

import java.io.Serializable;

import net.nordarel.agent.commands.AgentResponseSequenceNumberGenerator;
import net.nordarel.agent.commands.CmdResp;
import net.nordarel.agent.kafka.KafkaProducerFactory;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class BaseCmd {
    private final String rTopic;
    private final KafkaProducer<Long, Serializable> producer;

    public BaseCmd(String rTopic, KafkaProducer<Long, Serializable> producer) {
        this.rTopic = rTopic;
        this.producer = producer;
    }

    protected void send(long id, long key, CmdResp resp) {
        // The sequence number is fetched by command id before the record is built, so it travels
        // inside the serialized response.
        resp.setSeq(AgentResponseSequenceNumberGenerator.INSTANCE.getSeq(id));
        ProducerRecord<Long, Serializable> record = new ProducerRecord<>(rTopic, key, resp);
        producer.send(record, KafkaProducerFactory::onCompletion);
    }
}
