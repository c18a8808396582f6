/*
 * Numbers the responses sent for each id 0, 1, 2 and so on, in the order getSeq is called for that
 * id. The enum singleton keeps a map from id to a counter and the counter's creation time, and
 * getSeq is synchronized because the map is a plain HashMap. About once a minute, a getSeq call
 * also drops counters created more than 15 minutes earlier, after which that id counts from 0
 * again.
 */
package net.nordarel.agent.commands;

import com.google.common.util.concurrent.RateLimiter;

import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public enum AgentResponseSequenceNumberGenerator {

    INSTANCE;

    private class Pair {

        final Instant timestamp;
        final AtomicInteger adder;

        Pair() {
            this.timestamp = Instant.now();
            this.adder = new AtomicInteger(0);
        }
    }

    private final Map<Long, Pair> counters;
    private final RateLimiter rateLimiter;

    AgentResponseSequenceNumberGenerator() {
        this.counters = new HashMap<>();
        // 1/60 permits per second is one permit per minute, so tryAcquire lets cleanUp run at most
        // about once a minute.
        this.rateLimiter = RateLimiter.create(1 / (double) 60);
    }

    public synchronized int getSeq(final long id) {
        Pair pair = counters.computeIfAbsent(id, k -> new Pair());
        final int result = pair.adder.getAndIncrement();

        if (rateLimiter.tryAcquire()) {
            cleanUp();
        }

        return result;
    }

    private void cleanUp() {
        Instant cutoff = Instant.now().minus(Duration.ofMinutes(15));
        // The age is measured from when the counter was created, not from its last use, so an id
        // still in use is reset too.
        counters.entrySet().removeIf(e -> e.getValue().timestamp.isBefore(cutoff));
    }

}
