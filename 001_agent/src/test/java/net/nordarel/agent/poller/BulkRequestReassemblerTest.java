/*
 * Checks BulkRequestReassembler, which collects the fragments of a bulk request by ID until the
 * blocks carried reach the declared size. take gives nothing for an incomplete or unknown ID. It
 * gives the merged request once, with blocks in arrival order, and then forgets it. A race test
 * over 20000 IDs has a second thread take the request whose last fragment the main thread is
 * adding, and requires each request to be taken exactly once.
 */
package net.nordarel.agent.poller;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import net.nordarel.proto.Agent;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class BulkRequestReassemblerTest {

    /** One fragment of bulk request {@code id}: {@code size} blocks in total, this one carrying {@code blocks}. */
    private static Agent.BulkRequest fragment(long id, int devId, int size, int... blocks) {
        // Each block carries one handle, so a merged request can be checked by its block numbers
        // alone.
        Agent.BulkRequest.Builder b = Agent.BulkRequest.newBuilder()
                .setID(id).setDeviceID(devId).setAddress("198.51.100.10").setSize(size);
        for (int n : blocks) {
            b.addRequest(Agent.Request.newBuilder().setBlockNum(n).putHandle("1.3.6.1.2.1.1.3.0", "sysUpTime." + n));
        }
        return b.build();
    }

    private static List<Integer> blockNums(Agent.BulkRequest r) {
        return r.getRequestList().stream().map(Agent.Request::getBlockNum).collect(Collectors.toList());
    }

    @Test
    void fragmentsOfOneIdComeOutOnlyWhenAllBlocksArrivedInAnyOrder() {
        BulkRequestReassembler reassembler = new BulkRequestReassembler();

        // the last fragment first; a fragment of another request is kept apart
        reassembler.receive(fragment(11, 1, 3, 3));
        reassembler.receive(fragment(12, 2, 2, 1));
        // Request 11 has block 3 of 3 and request 12 has block 1 of 2, so neither is complete.
        assertEquals(Optional.empty(), reassembler.take(11), "1 of 3 blocks");
        assertEquals(Optional.empty(), reassembler.take(99), "unknown id");

        // Blocks 1 and 2 bring request 11 to 3 of 3; the merged list keeps arrival order, 3, 1, 2,
        // not block order.
        reassembler.receive(fragment(11, 1, 3, 1, 2));
        Optional<Agent.BulkRequest> whole = reassembler.take(11);
        assertTrue(whole.isPresent());
        assertEquals(1, whole.get().getDeviceID());
        assertEquals(List.of(3, 1, 2), blockNums(whole.get()));
        assertEquals(Optional.empty(), reassembler.take(11), "a taken request is gone");

        assertEquals(Optional.empty(), reassembler.take(12), "1 of 2 blocks");
        // The second block of request 12 arrives after the take above had already failed, and a
        // later take still finds it.
        reassembler.receive(fragment(12, 2, 2, 2));
        assertEquals(List.of(1, 2), blockNums(reassembler.take(12).orElseThrow()));
    }

    @Test
    void aRequestCompletedWhileAnotherThreadTakesItComesOutOnce() throws Exception {
        BulkRequestReassembler reassembler = new BulkRequestReassembler();
        int n = 20_000;
        // Indexed by request ID, so there are n + 1 slots and slot 0 is unused.
        AtomicIntegerArray takes = new AtomicIntegerArray(n + 1);
        AtomicLong current = new AtomicLong();
        AtomicBoolean done = new AtomicBoolean();
        // a second receiver thread takes the request whose last fragment is arriving
        Thread other = new Thread(() -> {
            // Takes whatever ID the main thread marked last, so its take can fall between that
            // ID's last fragment and the main thread's own take.
            while (!done.get()) {
                long id = current.get();
                reassembler.take(id).ifPresent(r -> takes.incrementAndGet((int) id));
            }
        });
        other.start();
        for (int id = 1; id <= n; id++) {
            reassembler.receive(fragment(id, 1, 2, 1));
            // current is set between the two fragments, so the other thread is already trying this
            // ID when it becomes complete.
            current.set(id);
            reassembler.receive(fragment(id, 1, 2, 2));
            final int i = id;
            // Either this take or the other thread's may win; the check below needs exactly one of
            // them.
            reassembler.take(id).ifPresent(r -> takes.incrementAndGet(i));
        }
        done.set(true);
        other.join();
        for (int id = 1; id <= n; id++) {
            assertEquals(1, takes.get(id), "request " + id);
        }
    }
}
