/*
 * A process-wide enum singleton hands out per-id counters starting at 0, so the responses for one
 * command id get sequence numbers 0, 1, 2 and so on. Every call also evicts counters created more
 * than an hour ago.
 */
package net.nordarel.agent.commands;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public enum AgentResponseSequenceNumberGenerator {
    INSTANCE;

    private class Pair {
        /**
         * The timestamp is set when the counter is created and never refreshed, so an id still in
         * use after an hour loses its counter and restarts at 0.
         */
        long timestamp = System.currentTimeMillis();
        AtomicInteger adder = new AtomicInteger(0);
    }

    private final Map<Long, Pair> counters;

    {
        counters = new ConcurrentHashMap<>();
    }

    public synchronized int getSeq(long id) {
        Pair pair = counters.computeIfAbsent(id, k -> new Pair());
        int result = pair.adder.getAndIncrement();
        cleanUp();
        return result;
    }

    private void cleanUp() {
        long now = System.currentTimeMillis();
        long hour = 1000 * 60 * 60;
        long cutOffTime = now - hour;
        counters.keySet().removeIf(id -> counters.get(id).timestamp < cutOffTime);
    }
}
