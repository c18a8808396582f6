/*
 * Publishes garbage-collection activity per interval as two JVM measurables. Each record call sums
 * collection count and time across all collectors and stores the difference from the previous
 * call. The measurables return those last differences. Until the first record they read 0, and the
 * first difference covers everything since JVM start, because the baselines start at zero.
 */
package net.nordarel.agent.measurements;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;

import net.nordarel.agent.measurements.measurable.impl.BaseMeasurable;

public class ResourceTracker {
    private double gcCollectionCount;
    private double lastGcCollectionCount = 0;
    private double gcTimeSpent;
    private double lastGcTimeSpent = 0;

    public ResourceTracker(Measurements measurements) {
        measurements.add(new BaseMeasurable<>("GCCountRate", "JVM",
                () -> gcCollectionCount));
        // The time is converted from ms to seconds: 250 ms spent since the last record reads as
        // 0.25.
        measurements.add(new BaseMeasurable<>("GCTimeRate", "JVM",
                () -> gcTimeSpent/1000.0));
    }

    public void record() {
        double value = getGCCollectionCount();
        gcCollectionCount = value - lastGcCollectionCount;
        lastGcCollectionCount = value;

        value = getGCCollectionTimeMs();
        gcTimeSpent = value - lastGcTimeSpent;
        lastGcTimeSpent = value;
    }

    private double getGCCollectionCount() {
        long totalGarbageCollections = 0;

        for (GarbageCollectorMXBean gc :
                ManagementFactory.getGarbageCollectorMXBeans()) {

            long count = gc.getCollectionCount();

            // A collector reports -1 when the value is undefined; such collectors are left out of
            // the total.
            if (count >= 0) {
                totalGarbageCollections += count;
            }
        }
        return totalGarbageCollections;
    }

    private double getGCCollectionTimeMs() {
        long garbageCollectionTimeMs = 0;

        for (GarbageCollectorMXBean gc :
                ManagementFactory.getGarbageCollectorMXBeans()) {

            long time = gc.getCollectionTime();

            if (time >= 0) {
                garbageCollectionTimeMs += time;
            }
        }
        return garbageCollectionTimeMs;
    }
}
