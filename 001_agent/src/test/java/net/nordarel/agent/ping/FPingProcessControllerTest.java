/*
 * Drives FPingProcessController with a real fping command against the loopback device, using a
 * KafkaProducer whose bootstrap is a port nobody listens on, so nothing is delivered. An
 * interceptor records, in order, each response the controller passes to send. The tests check
 * three things: a run whose send fails still lets await return; a run stopped early reports its
 * own cycle with fresh statistics; and a start during a running run leaves the old run reporting
 * under its old cycle while await follows the new one.
 */
package net.nordarel.agent.ping;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.nordarel.agent.TestEnv;
import net.nordarel.agent.poller.responses.AgentResponse;
import net.nordarel.agent.snmp.DoubleVariable;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerInterceptor;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** FPingProcessController driven as FPingMonitor drives it: one fping run per start, with its reports. */
public class FPingProcessControllerTest {
    /**
     * Key of the average round-trip value in each response's value map.
     */
    private static final String AVG_RTT = "1.3.6.1.4.1.44213.1.1.4";
    /** The responses handed to the producer, in order (no broker: their sends then time out). */
    static final List<AgentResponse> sent = new CopyOnWriteArrayList<>();

    /**
     * A cached pool gives each run's reader its own thread, and shutdownNow after each test
     * interrupts any reader still running.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private KafkaProducer<String, Object> producer;

    @BeforeEach
    void producer() {
        sent.clear();
        Properties p = new Properties();
        // With no listener and max.block.ms at 100, each send fails within about 100 ms waiting
        // for metadata, instead of blocking the run for the default minute.
        p.setProperty("bootstrap.servers", "127.0.0.1:" + TestEnv.freePort());
        p.setProperty("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.setProperty("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        p.setProperty("max.block.ms", "100");
        // Kafka creates Capture from its class name, which is why Capture is a public static class
        // with a no-arg constructor and writes to the static list.
        p.setProperty("interceptor.classes", Capture.class.getName());
        producer = new KafkaProducer<>(p);
    }

    @AfterEach
    void close() {
        // A zero timeout drops any pending send at once instead of waiting for the missing broker.
        producer.close(Duration.ZERO);
        executor.shutdownNow();
    }

    private FPingProcessController controller(String command) {
        FPingProcessController c = new FPingProcessController("area", "region", producer, executor);
        c.setFpingCommand(command);
        c.addDevice("127.0.0.1");
        return c;
    }

    /**
     * Polls up to 100 times at 100 ms, about 10 s, then asserts the exact count, so an extra
     * response fails the test as well.
     */
    private static void awaitSent(int n) throws InterruptedException {
        for (int i = 0; i < 100 && sent.size() < n; i++) {
            Thread.sleep(100);
        }
        assertEquals(n, sent.size());
    }

    private static double avgRtt(AgentResponse r) {
        return ((DoubleVariable) r.getValues().get(AVG_RTT)).asDouble();
    }

    @Test
    void failedSendStillEndsTheRun() throws Exception {
        FPingProcessController c = controller("fping -q -c 1");
        // Once the producer is closed, send throws, so the run's report step fails.
        producer.close(Duration.ZERO);   // send now throws
        c.start(1, 1000L);
        Thread.sleep(1000);              // the run has long ended
        // await has a 30 s limit of its own but must return within 5 s; a run left counted as
        // unfinished would hold it there and trip the preemptive timeout.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> c.await(30_000));
    }

    @Test
    void eachRunReportsItsOwnCycleAndStats() throws Exception {
        // -c 3 -p 500 sends three pings 500 ms apart, so a run lasts about a second and can be cut
        // off at 300 ms.
        FPingProcessController c = controller("fping -q -c 3 -p 500");
        c.start(1, 1000L);
        awaitSent(1);
        double first = avgRtt(sent.get(0));
        // A positive average shows that run 1's summary was read and reported.
        assertTrue(first > 0, "avg rtt " + first);

        // a run stopped before fping prints its summary does not report the previous run's stats
        c.start(2, 2000L);
        Thread.sleep(300);
        // Stopped at 300 ms, before fping prints its summary, run 2 still reports, but its average
        // must differ from run 1's.
        c.stop();
        awaitSent(2);
        assertEquals(2, sent.get(1).getCycleNumber());
        assertNotEquals(first, avgRtt(sent.get(1)));

        // a start while the previous run still reads: that run reports under its own cycle, and
        // await waits for the new run
        c.start(3, 3000L);
        Thread.sleep(300);
        // Run 3 is still reading at 300 ms when run 4 starts.
        c.start(4, 4000L);
        c.await(10_000);
        // Four responses, one per run including the displaced run 3, in start order.
        assertEquals(4, sent.size());
        assertEquals(3, sent.get(2).getCycleNumber());
        assertEquals(4, sent.get(3).getCycleNumber());
    }

    /**
     * Producer interceptor that records each value passed to send and returns the record
     * unchanged; the cast fails for any value that is not an AgentResponse.
     */
    public static class Capture implements ProducerInterceptor<String, Object> {
        @Override
        public ProducerRecord<String, Object> onSend(ProducerRecord<String, Object> record) {
            sent.add((AgentResponse) record.value());
            return record;
        }

        @Override
        public void onAcknowledgement(RecordMetadata metadata, Exception exception) {
        }

        @Override
        public void close() {
        }

        @Override
        public void configure(Map<String, ?> configs) {
        }
    }
}
