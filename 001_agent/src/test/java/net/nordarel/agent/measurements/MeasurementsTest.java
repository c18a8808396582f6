/*
 * Checks that the Measurements gauge kafkaConsumerRecordsLagMax reports the largest
 * records-lag-max among all consumer clients. It registers two such metrics with a JmxReporter
 * under the kafka.consumer context and then reads the gauge through a fresh Measurements.
 */
package net.nordarel.agent.measurements;

import java.util.List;
import java.util.Map;

import org.apache.kafka.common.metrics.JmxReporter;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MeasurementsTest {

    @Test
    void consumerLagMaxIsTheWorstLagOfAllClients() {
        // the JMX beans of two consumer clients, as their fetch managers register them
        try (Metrics metrics = new Metrics(new MetricConfig(), List.of(new JmxReporter()), Time.SYSTEM,
                new KafkaMetricsContext("kafka.consumer"))) {
            // Lags of 4 and 9000 under two client ids: the expected 9000 is the maximum, not the
            // sum 9004 and not whichever client comes first.
            for (Map.Entry<String, Double> lag : Map.of("lag-test-1", 4.0, "lag-test-2", 9000.0).entrySet()) {
                metrics.addMetric(metrics.metricName("records-lag-max", "consumer-fetch-manager-metrics",
                        Map.of("client-id", lag.getKey())), (c, now) -> lag.getValue());
            }
            // Measurements gets no reference to metrics, so the values can only reach it through
            // the JMX beans registered above, which closing Metrics at the end of try removes.
            Measurements measurements = new Measurements("uuid");
            assertEquals(9000.0, measurements.stream("kafkaConsumerRecordsLagMax").findFirst().orElseThrow().observe());
        }
    }
}
