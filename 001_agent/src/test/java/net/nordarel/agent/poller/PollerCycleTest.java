/*
 * Checks Poller's cycle rules through startPolling, receiveBulkRequest, start and shutdown,
 * recording every send with its topic, key and all-partitions flag. A StartToPoll 31 s old is
 * dropped, one 29 s old is accepted, and a cycle number below the open one is dropped. Each
 * accepted device gets SOC, SUMMARY and EOC on the area and region topic, keyed by device. With a
 * 200 ms grace period, one ALLDONE for the cycle follows, sent to all partitions with key 0. Bulk
 * requests that arrive before start are not stored, complete ones are stored after it, and a
 * device with a stored request is polled without the refresh marker.
 */
package net.nordarel.agent.poller;

import com.typesafe.config.Config;
import com.typesafe.config.ConfigFactory;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import net.nordarel.agent.measurements.Measurements;
import net.nordarel.agent.polling_config.PollingConfigurationManager;
import net.nordarel.agent.snmp.query_manager.impl.RealSnmpQueryManager;
import net.nordarel.proto.Agent;
import net.nordarel.proto.SNMP;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The cycle rules of Poller, with the device tasks run on the calling thread and the Kafka
 * producer replaced by a list that records what would be sent. Nothing goes to the network: the
 * devices either have no stored request or only blocks of the agent's own (non-ICMP) OID tree.
 */
class PollerCycleTest {

    /**
     * The topic built from area1 and region1; every response in these tests goes to it.
     */
    private static final String TOPIC = "nsg.area1.agent-response.region1";
    private static final String AGENT_NAME = "test-agent";

    /**
     * One recorded call of the send function.
     */
    private record Sent(String topic, long key, Agent.Response response, boolean allPartitions) {
    }

    /** BulkRequestStorage kept in memory, so the test can see what Poller stores. */
    private static class MemoryStorage implements BulkRequestStorage {
        /**
         * Concurrent map, since device tasks could store from other threads.
         */
        private final Map<Integer, Agent.BulkRequest> map = new ConcurrentHashMap<>();

        @Override
        public Agent.BulkRequest get(int devId) {
            return map.get(devId);
        }

        @Override
        public void put(int devId, Agent.BulkRequest br) {
            map.put(devId, br);
        }

        @Override
        public int size() {
            return map.size();
        }
    }

    private final List<Sent> sent = new CopyOnWriteArrayList<>();
    private String oldName;
    private Poller poller;

    @BeforeEach
    void setName() {
        // The previous value is kept so it can be put back, or removed if there was none.
        oldName = System.getProperty("NAME");
        System.setProperty("NAME", AGENT_NAME);
    }

    @AfterEach
    void shutdown() {
        // Shut down only if the test built a poller.
        if (poller != null) poller.shutdown();
        if (oldName == null) System.clearProperty("NAME");
        else System.setProperty("NAME", oldName);
    }

    private Poller poller(String gracePeriod, BulkRequestStorage storage) {
        // gracePeriod is a HOCON duration such as 10s or 200ms, and network.polling is present but
        // empty.
        Config config = ConfigFactory.parseString("monitor.gracePeriod = " + gracePeriod + "\nnetwork.polling {}");
        // Runnable::run as the executor runs device tasks inside startPolling, so their sends can
        // be checked as soon as it returns.
        poller = new Poller("uuid-1", "area1", "region1", new RealSnmpQueryManager(), null,
                (topic, key, message, all) -> sent.add(new Sent(topic, key, (Agent.Response) message, all)),
                new PollingConfigurationManager(config), storage, new Measurements(), reason -> { },
                () -> config, Runnable::run, false);
        return poller;
    }

    private static Agent.StartToPoll stp(int cycle, long timestamp, int devId) {
        // The address ends in the device ID so the devices differ, and every device gets a 60 s
        // polling interval.
        return Agent.StartToPoll.newBuilder().setCycleNumber(cycle).setCycleTimestamp(timestamp)
                .setDeviceID(devId).setAddress("198.51.100.2" + devId).setPollingIntervalMs(60_000).build();
    }

    private List<Sent> sentFor(int devId) {
        // Picks the sends for one device, keeping their order.
        return sent.stream().filter(s -> s.response().getDeviceID() == devId).collect(Collectors.toList());
    }

    private static List<Agent.Response.Role> roles(List<Sent> list) {
        return list.stream().map(s -> s.response().getRole()).collect(Collectors.toList());
    }

    private static Agent.Response summary(List<Sent> list) {
        // The first SUMMARY in the list; throws if there is none.
        return list.stream().map(Sent::response).filter(r -> r.getRole() == Agent.Response.Role.SUMMARY)
                .findFirst().orElseThrow();
    }

    @Test
    void staleStartToPollAndEarlierCycleAreDropped() {
        // The 10 s grace outlasts this test, so no ALLDONE mixes into the checks.
        poller("10s", new MemoryStorage()).start();
        long now = System.currentTimeMillis();

        // Cycle 6 would be the newest, but at 31 s old it is dropped and never opens; had it
        // opened, cycle 5 below would count as earlier and be dropped too.
        poller.startPolling(stp(6, now - 31_000, 7));
        assertEquals(List.of(), sent, "cycle timestamp 31 s old");

        // 29 s is within the limit, and device 7 has no stored request, so its three responses are
        // sent before startPolling returns.
        poller.startPolling(stp(5, now - 29_000, 7));
        assertEquals(List.of(Agent.Response.Role.SOC, Agent.Response.Role.SUMMARY, Agent.Response.Role.EOC),
                roles(sentFor(7)), "cycle timestamp 29 s old opens cycle 5");

        // Cycle 4 is below the open cycle 5 and is dropped despite its fresh timestamp.
        poller.startPolling(stp(4, now, 8));
        assertEquals(List.of(), sentFor(8), "cycle 4 after cycle 5 began");

        // Same cycle number as the open cycle, so device 9 is accepted.
        poller.startPolling(stp(5, now, 9));
        assertEquals(3, sentFor(9).size(), "a second device joins the open cycle 5");
        assertTrue(sentFor(9).stream().allMatch(s -> s.response().getCycleNumber() == 5));
    }

    @Test
    void deviceWithoutStoredRequestGetsRefreshSummaryAndTheCycleEndsWithAllDone() throws Exception {
        // With a 200 ms grace the cycle closes soon after the device finishes; the loop waits up
        // to 5 s for the fourth response.
        poller("200ms", new MemoryStorage()).start();
        long ts = System.currentTimeMillis();

        poller.startPolling(stp(5, ts, 7));

        long deadline = System.currentTimeMillis() + 5_000;
        while (sent.size() < 4 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(List.of(Agent.Response.Role.SOC, Agent.Response.Role.SUMMARY, Agent.Response.Role.EOC,
                Agent.Response.Role.ALLDONE), roles(sent));
        // SOC, SUMMARY and EOC are per device: they are keyed by the device ID and go to a single
        // partition.
        for (Sent s : sent.subList(0, 3)) {
            assertEquals(TOPIC, s.topic());
            assertEquals(7, s.key());
            assertFalse(s.allPartitions());
            assertEquals(7, s.response().getDeviceID());
            assertEquals(5, s.response().getCycleNumber());
            assertEquals(ts, s.response().getCycleTimestamp());
            assertEquals(AGENT_NAME, s.response().getAgent());
        }
        Map<String, SNMP.Variables> values = summary(sent).getValuesMap();
        // With no stored request, the summary holds only refresh, set to 0.
        assertEquals(List.of("refresh"), List.copyOf(values.keySet()));
        assertEquals(SNMP.Variable.newBuilder().setInt(0).build(), values.get("refresh").getVariables(0));

        // ALLDONE belongs to the whole cycle, so it has key 0, goes to all partitions, and repeats
        // the cycle number and timestamp of the StartToPoll that opened it.
        Sent allDone = sent.get(3);
        assertEquals(TOPIC, allDone.topic());
        assertEquals(0, allDone.key());
        assertTrue(allDone.allPartitions());
        assertEquals(5, allDone.response().getCycleNumber());
        assertEquals(ts, allDone.response().getCycleTimestamp());
    }

    @Test
    void completeBulkRequestIsStoredAfterStartAndPolledWithoutRefresh() {
        MemoryStorage storage = new MemoryStorage();
        poller("10s", storage);

        // Before start, even a complete single-block request is not stored.
        poller.receiveBulkRequest(bulk(20, 1, 1));
        assertNull(storage.get(7), "bulk request before start()");

        poller.start();
        // Request 21 comes in two one-block fragments and is stored under device 7 only once both
        // have arrived.
        poller.receiveBulkRequest(bulk(21, 2, 1));
        assertNull(storage.get(7), "1 of 2 blocks");
        poller.receiveBulkRequest(bulk(21, 2, 2));
        assertEquals(2, storage.get(7).getRequestCount());

        // Device 7 now has a stored request, so it is polled from that request.
        poller.startPolling(stp(5, System.currentTimeMillis(), 7));
        List<Sent> dev7 = sentFor(7);
        assertEquals(List.of(Agent.Response.Role.SOC, Agent.Response.Role.SUMMARY, Agent.Response.Role.EOC), roles(dev7));
        Map<String, SNMP.Variables> values = summary(dev7).getValuesMap();
        // A stored request means the summary carries no refresh marker.
        assertFalse(values.containsKey("refresh"), values.toString());
        // Blocks of the agent's own tree add nothing to numQueries.
        assertEquals(0, values.get("numQueries").getVariables(0).getInt(), "own-tree blocks are not queried");
    }

    /** A fragment for device 7 with one block of the agent's own tree, which is neither SNMP-queried nor pinged. */
    private static Agent.BulkRequest bulk(long id, int size, int blockNum) {
        // The handle lies in the agent's own tree and ends in the block number, so the two
        // fragments differ.
        return Agent.BulkRequest.newBuilder().setID(id).setDeviceID(7).setAddress("198.51.100.27").setSize(size)
                .addRequest(Agent.Request.newBuilder().setBlockNum(blockNum)
                        .putHandle("1.3.6.1.4.1.44213.1.2." + blockNum, "own." + blockNum))
                .build();
    }
}
