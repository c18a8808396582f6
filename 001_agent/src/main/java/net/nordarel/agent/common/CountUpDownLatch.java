/*
 * A counter that threads can raise and lower, with waits that block until it falls to zero or
 * below. countDown, add and countUp change it while holding the counter's monitor and wake every
 * waiter. reset sets it without either. Both waits recheck on a timer, so they also see changes
 * that came without a wake-up.
 */
package net.nordarel.agent.common;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Modeled after CountDownLatch, but can also be counted UP
 */
public class CountUpDownLatch {
    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Returns once the count is zero or negative. The one-second wait bound makes the loop recheck
     * even if no notify arrives.
     */
    public void await() throws InterruptedException {
        synchronized (counter) {
            while (counter.get() > 0) {
                counter.wait(1000);
            }
        }
    }

    /**
     * Rechecks every 100 ms until the count reaches zero or below, or until timeoutMs has passed.
     * For example, with timeoutMs 250 and the count stuck at 1, it waits about three times and
     * returns false.
     */
    public boolean await(long timeoutMs) throws InterruptedException {
        long startTime = System.currentTimeMillis();
        boolean done;
        synchronized (counter) {
            while (counter.get() > 0 && (System.currentTimeMillis() - startTime) < timeoutMs) {
                counter.wait(100);
            }
            done = counter.get() <= 0;
        }
        return done;
    }

    public void countDown() {
        synchronized (counter) {
            counter.decrementAndGet();
            counter.notifyAll();
        }
    }

    public long getCount() {
        return counter.get();
    }

    public void add(int count) {
        synchronized (counter) {
            counter.addAndGet(count);
            counter.notifyAll();
        }
    }

    public void countUp() {
        synchronized (counter) {
            counter.incrementAndGet();
            counter.notifyAll();
        }
    }

    /**
     * Unlike the other setters, this one does not wake waiters, who see the zero on their next
     * timed recheck.
     */
    public void reset() {
        counter.set(0);
    }

}
