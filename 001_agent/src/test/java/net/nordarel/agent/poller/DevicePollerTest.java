/*
 * Runs one DevicePoller and one MissingDevicePoller directly on the test thread, with the send
 * function replaced by a list, and with system property NAME set for the test and restored after
 * it. The first test gives a block whose handle key is not a numeric OID, plus a counting
 * executor. It expects the send to go through that executor and the summary to report agentTimeout
 * 0. The second expects the summary for a request flagged MISSING to carry that request's
 * updatedAt.
 */
package net.nordarel.agent.poller;

import com.typesafe.config.ConfigFactory;

import java.time.Duration;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.proto.Agent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * One device poller run, with the Kafka producer replaced by a list of the responses that would be
 * sent. Nothing goes to the network.
 */
class DevicePollerTest {

    /**
     * A thread-safe list, since the send function may be called from the poller's executor.
     */
    private final List<Agent.Response> sent = new CopyOnWriteArrayList<>();
    private String oldName;

    @BeforeEach
    void setName() {
        // The previous value is kept so it can be put back, or removed if there was none.
        oldName = System.getProperty("NAME");
        System.setProperty("NAME", "test-agent");
    }

    @AfterEach
    void restoreName() {
        if (oldName == null) System.clearProperty("NAME");
        else System.setProperty("NAME", oldName);
    }

    /** A cycle of 11 s, so a poller that waits for a missing response gives up after about 1 s. */
    private static PollingCycle cycle() {
        Agent.StartToPoll stp = Agent.StartToPoll.newBuilder().setCycleNumber(5)
                .setCycleTimestamp(System.currentTimeMillis()).setDeviceID(7).setAddress("198.51.100.27")
                .setPollingIntervalMs(11_000).build();
        // The reason consumer and the final Runnable do nothing, so only sent responses are
        // observed.
        return new PollingCycle("area1", "region1", reason -> { }, stp, Duration.ofSeconds(10), () -> { });
    }

    private Agent.Response summary() {
        // Throws NoSuchElementException, failing the test, if no SUMMARY was sent.
        return sent.stream().filter(r -> r.getRole() == Agent.Response.Role.SUMMARY).findFirst().orElseThrow();
    }

    @Test
    void aBlockWithAnUnparsableHandleIsSentOnTheGivenExecutorAndDoesNotHoldTheSummary() {
        // The handle key is a name, not a numeric OID.
        Agent.BulkRequest request = Agent.BulkRequest.newBuilder().setID(40).setDeviceID(7)
                .setAddress("198.51.100.27").setSize(1)
                .addRequest(Agent.Request.newBuilder().setBlockNum(1).putHandle("sysName.0", "sysName.7.0"))
                .build();
        AtomicInteger tasks = new AtomicInteger();
        // Runs each task at once on the caller and counts it, so every send is done when run()
        // returns.
        Executor executor = task -> {
            tasks.incrementAndGet();
            task.run();
        };
        new DevicePoller(request, EnumSet.noneOf(DevicePoller.BulkReqFlags.class), cycle(), new RealSnmpQueryManager(),
                null, new PollingConfigurationManager(ConfigFactory.parseString("network.polling {}")),
                (topic, key, message, all) -> sent.add((Agent.Response) message), executor, () -> 1L, null).run();

        assertTrue(tasks.get() > 0, "the sender runs on the poller's executor");
        // agentTimeout 0 means the bad block did not leave the summary waiting for a response that
        // never comes.
        assertEquals(0, summary().getValuesMap().get("agentTimeout").getVariables(0).getInt(), sent.toString());
    }

    @Test
    void missingDeviceSummaryCarriesTheRequestUpdateTime() {
        // Only the device, its address and the update time are set; the request has no ID, size or
        // blocks.
        Agent.BulkRequest request = Agent.BulkRequest.newBuilder().setDeviceID(7).setAddress("198.51.100.27")
                .setUpdatedAt(1234).build();
        // Runnable::run as the executor keeps all sends on the test thread.
        new MissingDevicePoller(request, EnumSet.of(DevicePoller.BulkReqFlags.MISSING), cycle(),
                new RealSnmpQueryManager(), null, new PollingConfigurationManager(ConfigFactory.parseString("network.polling {}")),
                (topic, key, message, all) -> sent.add((Agent.Response) message), Runnable::run, null).run();

        assertEquals(1234, summary().getRequestUpdatedAt());
    }
}
