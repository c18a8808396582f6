/*
 * Builds three topic definitions for an area, one named after the local region and two ending in
 * -all, and submits them in one request through an AdminClient opened for this call; the two
 * makeTopic overloads fill the region placeholder and fix partitions and replication, and
 * createTopics waits on each per-topic result before closing the client.
 */
package net.nordarel.agent.kafka;

import com.google.common.base.Throwables;
import com.google.common.collect.Lists;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import net.nordarel.agent.common.Utils;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.log4j.Logger;

/**
 * Creates the agent's Kafka topics at startup and treats topics that already exist as success;
 * any other failure is thrown.
 */
public class Admin {

    /**
     * Named after the enclosing class, read from the stack frame of this static initializer.
     */
    private static final Logger log = Logger.getLogger(new Throwable().getStackTrace()[0].getClassName());


    /**
     * Replaces every {region} placeholder, so device-polling-{region} with region eu becomes
     * device-polling-eu.
     */
    private static NewTopic makeTopic(String areaName, String topic, String region) {
        return makeTopic(areaName, topic.replace("{region}", region));
    }

    private static NewTopic makeTopic(String areaName, String topic) {
        Map<String, String> configs = new HashMap<>();
        // Twenty partitions and a replication factor of one; the config map stays empty, so broker
        // defaults apply.
        return new NewTopic(Utils.topic(areaName, topic), 20, (short) 1).configs(configs);
    }

    public static void createTopics(String areaName, String bootstrapServers) {

        List<NewTopic> topics = Lists.newArrayList();

        String region = Utils.getMyRegion();

        topics.add(makeTopic(areaName, "device-polling-{region}", region));
        topics.add(makeTopic(areaName, "polling-response-all"));
        topics.add(makeTopic(areaName, "device-stats-response-all"));


        Properties config = new Properties();
        config.setProperty("bootstrap.servers", bootstrapServers);
        AdminClient admin = AdminClient.create(config);
        CreateTopicsResult res = admin.createTopics(topics);
        Exception failure = null;

        // Each topic's future is awaited separately, so one failure does not hide the outcome of
        // the others; a failure is thrown once all are known.
        for (Map.Entry<String, KafkaFuture<Void>> entry : res.values().entrySet()) {
            try {
                entry.getValue().get();
                log.info("topic created: " + entry.getKey());
            } catch (InterruptedException | ExecutionException e) {
                // The root cause unwraps the ExecutionException; an interruption is its own root
                // cause and so counts as a failure.
                if (Throwables.getRootCause(e) instanceof TopicExistsException) {
                    log.info("topic already exists: " + entry.getKey());
                } else {
                    log.error("topic not created: " + entry.getKey(), e);
                    // Only the last failing topic's exception becomes the cause.
                    failure = e;
                }
            }
        }
        admin.close();
        if (failure != null) {
            throw new IllegalStateException("Kafka topics could not be created", failure);
        }
    }


}
