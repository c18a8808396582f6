/*
 * Checks, on the shared test broker, that the monitor's watchdog table shows a producer's
 * record-send-total summed over all topics. The producer sends three records to two new topics and
 * is registered with the monitor singleton. The monitor then runs once while a log4j appender
 * captures the "watchdog" logger.
 */
package net.nordarel.agent.watchdog;

import java.io.StringWriter;
import java.util.Arrays;
import java.util.Properties;

import net.nordarel.agent.TestEnv;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.WriterAppender;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertTrue;

class KafkaMonitorTest {

    /** A producer that sent 1 record to one topic and 2 to another: its table shows the total of 3. */
    @Test
    void tableShowsProducerTotalsNotTopicValues() throws Exception {
        TestEnv.kafka();
        // A new area gives topics with no earlier records, so only this test's three sends are
        // counted.
        String area = TestEnv.newArea();
        Properties p = new Properties();
        p.setProperty("bootstrap.servers", TestEnv.BOOTSTRAP);
        p.setProperty("client.id", "kafka-monitor-test");
        p.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        StringWriter out = new StringWriter();
        // "%m%n" keeps only the message, so a table row begins with the metric name.
        WriterAppender appender = new WriterAppender(new PatternLayout("%m%n"), out);
        Logger.getLogger("watchdog").addAppender(appender);
        try (KafkaProducer<String, String> producer = new KafkaProducer<>(p)) {
            // get() waits for each acknowledgement, so all three sends are counted before run()
            // reads the metrics.
            producer.send(new ProducerRecord<>(area + ".a", "1")).get();
            producer.send(new ProducerRecord<>(area + ".b", "2")).get();
            producer.send(new ProducerRecord<>(area + ".b", "3")).get();
            KafkaMonitor monitor = KafkaMonitor.getInstance();
            monitor.registerProducer("agent", producer);
            monitor.run();
        } finally {
            // Removing the appender keeps output from later tests out of this writer.
            Logger.getLogger("watchdog").removeAppender(appender);
        }
        String row = Arrays.stream(out.toString().split("\n"))
                .filter(l -> l.trim().startsWith("record-send-total")).findFirst().orElse("");
        assertTrue(row.endsWith(" 3.000000"), out.toString());
    }
}
