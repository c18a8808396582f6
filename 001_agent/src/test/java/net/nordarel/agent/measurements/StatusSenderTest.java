/*
 * Checks that StatusSender.shutdown stops the periodic status sends even when its final send
 * throws. The send function counts its calls and always fails. After waiting past the first
 * periodic slot, only the one call made by shutdown may be counted.
 */
package net.nordarel.agent.measurements;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class StatusSenderTest {

    @Test
    void failedFinalSendStillStopsThePeriodicSends() throws Exception {
        AtomicInteger sends = new AtomicInteger();
        StatusSender sender = new StatusSender("net1", "east", new Measurements(), (topic, key, value, all) -> {
            sends.incrementAndGet();
            throw new IllegalStateException("broker unreachable");
        }, reason -> { });
        assertThrows(IllegalStateException.class, sender::shutdown);
        // the first periodic send would be due 5 s after the start
        Thread.sleep(6000);
        // A count of 2 would mean the periodic schedule kept running after shutdown.
        assertEquals(1, sends.get());
    }
}
