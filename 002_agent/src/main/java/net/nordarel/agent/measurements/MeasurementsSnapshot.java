/*
 * Freezes the current state of a Measurements into a serializable, name-sorted map of
 * MeasurableSnapshot lists, together with the uuid and the offline flag. The copying constructor
 * walks every key and wraps each measurable in a MeasurableSnapshot. The no-argument constructor
 * and the setters serve deserialization.
 */
package net.nordarel.agent.measurements;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;

public class MeasurementsSnapshot implements Serializable {
    private String uuid;
    private boolean offline;

    /**
     * A TreeMap keeps the keys sorted like the source map.
     */
    private Map<String, List<MeasurableSnapshot>> snapshot = Maps.newTreeMap();

    /**
     * Deserialization constructor
     */
    public MeasurementsSnapshot() {
    }

    public MeasurementsSnapshot(Measurements measurements) {
        uuid = measurements.getUuid();
        offline = measurements.isOffline();

        for (String key : measurements.getKeys()) {
            measurements.stream(key).forEach(measurable ->
                    getMeasurableSnapshot(key).add(
                        new MeasurableSnapshot(measurable)));
        }
    }

    /**
     * Kept out of JSON. It creates a key's list on first use, so keys with no measurables never
     * appear.
     */
    @JsonIgnore
    @NotNull
    private List<MeasurableSnapshot> getMeasurableSnapshot(String key) {
        return snapshot.computeIfAbsent(key, k -> Lists.newArrayList());
    }

    public String getUuid() {
        return uuid;
    }

    public boolean isOffline() {
        return offline;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    public Map<String, List<MeasurableSnapshot>> getSnapshot() {
        return snapshot;
    }

    public void setSnapshot(Map<String, List<MeasurableSnapshot>> snapshot) {
        this.snapshot = snapshot;
    }

    /**
     * An unknown key yields an empty stream.
     */
    @NotNull
    public Stream<MeasurableSnapshot> stream(String key) {
        List<MeasurableSnapshot> list = snapshot.get(key);
        if (list == null) {
            return Stream.empty();
        }
        return list.stream();
    }
}
