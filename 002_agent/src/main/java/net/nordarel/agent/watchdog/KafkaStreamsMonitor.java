/*
 * Singleton watchdog that logs selected Kafka Streams JMX metrics and maps JMX object names back
 * to the names streams were registered under. findObject takes the client id from an object name
 * and matches it against each registered stream's metric tags. run scans the stream-metrics MBeans
 * and hands them, with five metric names, to the inherited execute.
 */
package net.nordarel.agent.watchdog;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.management.ObjectName;

import net.nordarel.agent.kafka.KafkaMonitor;

import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.log4j.Logger;

public class KafkaStreamsMonitor extends KafkaMonitor {

    private static final String LOGGER_NAME = "watchdog";
    private static final Logger log = Logger.getLogger(LOGGER_NAME);

    /**
     * Created eagerly when the class loads, so every caller of getInstance shares one registry.
     */
    private static final KafkaStreamsMonitor instance = new KafkaStreamsMonitor();

    public static KafkaStreamsMonitor getInstance() {
        return instance;
    }

    /**
     * Entries are keyed by name, so registering the same name again replaces the earlier stream.
     * Sorted order decides which name wins when several match.
     */
    private final Map<String, KafkaStreams> streams = new TreeMap<>();

    public void registerStream(String name, KafkaStreams streams) {
        this.streams.put(name, streams);
    }

    @Override
    protected String findObject(ObjectName oname) {
        String clientId = getClientId(oname);

        // For example, if names "a" and "b" both have a metric tagged with the client id, "a" is
        // returned; an empty string means no match or nothing registered.
        for(String name : streams.keySet()) {
            Map<MetricName, ? extends Metric> metrics = streams.get(name).metrics();
            for (MetricName mn : metrics.keySet()) {
                if(mn.tags().containsKey("client-id") && mn.tags().get("client-id").equals(clientId)) {
                    return name;
                }
            }
        }
        return "";
    }

    /**
     * Only these metric names are read from each scanned MBean.
     */
    private static final List<String> M_NAMES = Lists.newArrayList(
        "skipped-records-total",
        "skipped-records-rate",
        "commit-latency-avg",
        "commit-rate",
        "process-latency-avg"
    );

    @Override
    public void run() {
        log.info("Kafka streams metrics: ");
        // The wildcard matches stream-metrics MBeans for every client id.
        Set<ObjectName> mBeanServerObjectNames = scan("kafka.streams:type=stream-metrics,client-id=*");
        execute(mBeanServerObjectNames, M_NAMES, false);
    }

}
