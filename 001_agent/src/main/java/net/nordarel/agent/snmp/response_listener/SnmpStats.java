/*
 * Accumulates per-device SNMP counts of responses and timeouts, summed round-trip nanoseconds and
 * the last contact time, until reset zeroes them. The LongAdder counters take concurrent
 * increments without locks, while lastContactTimeMs is a plain long.
 */
package net.nordarel.agent.snmp.response_listener;

import java.util.concurrent.atomic.LongAdder;

public class SnmpStats {
  private long lastContactTimeMs = 0;
  private final LongAdder responseCounter = new LongAdder();
  private final LongAdder timeoutCounter = new LongAdder();
  private final LongAdder sumSnmpRttForCycleNanos = new LongAdder();

  public void reset() {
    // Each field is cleared separately, so a reset is not atomic across the counters.
    lastContactTimeMs = 0;
    responseCounter.reset();
    timeoutCounter.reset();
    sumSnmpRttForCycleNanos.reset();
  }

  public void addResponse() {
    responseCounter.increment();
  }

  public void addTimeout() {
    timeoutCounter.increment();
  }

  public void recordContactTime() {
    lastContactTimeMs = System.currentTimeMillis();
  }

  public void recordSnmpRttNanos(long rtt) {
    sumSnmpRttForCycleNanos.add(rtt);
  }

  public long getLastContactTimeMs() {
    return lastContactTimeMs;
  }

  /**
   * intValue narrows the summed long to an int.
   */
  public int getResponseCounter() {
    return responseCounter.intValue();
  }

  public int getTimeoutCounter() {
    return timeoutCounter.intValue();
  }

  public long getSumSnmpRttForCycleNanos() { return sumSnmpRttForCycleNanos.longValue(); }
}
