/*
 * Holds a copy of measurement readings as MeasurableSnapshot lists keyed by name in a sorted map,
 * along with the uuid and the offline flag. It is filled either by load, which copies every
 * measurable of the Measurements passed to the constructor, or by fromPB from a protobuf message.
 * toPB writes the map back into a protobuf message. The no-argument constructor serves fromPB and
 * leaves nothing for load to read.
 */
package net.nordarel.agent.measurements;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.nordarel.agent.logger.LoggerFactory;
import net.nordarel.proto.Agent;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Serializable snapshot of Measurements
 */
public class MeasurementsSnapshot implements Serializable {
    private final Logger log;

    /**
     * Null for instances made by fromPB or the no-argument constructor; load needs it to be set.
     */
    private final Measurements measurements;

    private String uuid;
    private boolean offline;

    private Map<String, List<MeasurableSnapshot>> snapshot = Maps.newTreeMap();


    public MeasurementsSnapshot() {
        this.log = LoggerFactory.getLogger(getClass().getName());
        this.measurements = null;
    }

    public MeasurementsSnapshot(Measurements measurements) {
        this.log = LoggerFactory.getLogger(getClass().getName());
        // uuid and offline are copied only once, here, so later changes on the Measurements do not
        // reach this snapshot.
        this.uuid = measurements.getUuid();
        this.offline = measurements.isOffline();

        this.measurements = measurements;
    }

    /**
     * Turns each measurement's value into a string plus a type tag, so an int 42 becomes "42"
     * tagged Int. Measurements with the same name go into one list, in message order.
     */
    public static MeasurementsSnapshot fromPB(Agent.Measurements ms) {
        MeasurementsSnapshot snap = new MeasurementsSnapshot();
        snap.uuid = ms.getUUID();
        snap.offline = ms.getOffline();
        ms.getMeasurementsList().forEach(m -> {
            MeasurableSnapshot msnap = new MeasurableSnapshot();
            msnap.setName(m.getName());
            msnap.setComponent(m.getComponent());
            switch (m.getValueCase()) {
                case BOOLEAN:
                    msnap.setValue(Boolean.toString(m.getBoolean()));
                    msnap.setType(MeasurableSnapshot.ValueType.Bool);
                    break;
                case DOUBLE:
                    msnap.setValue(Double.toString(m.getDouble()));
                    msnap.setType(MeasurableSnapshot.ValueType.Dbl);
                    break;
                case INTEGER:
                    msnap.setValue(Integer.toString(m.getInteger()));
                    msnap.setType(MeasurableSnapshot.ValueType.Int);
                    break;
                case LONG:
                    msnap.setValue(Long.toString(m.getLong()));
                    msnap.setType(MeasurableSnapshot.ValueType.Long);
                    break;
                case STRING:
                    msnap.setValue(m.getString());
                    msnap.setType(MeasurableSnapshot.ValueType.Str);
                    break;
                // Any other value case takes the string accessor's value and is tagged Unknown.
                default:
                    msnap.setValue(m.getString());
                    msnap.setType(MeasurableSnapshot.ValueType.Unknown);
            }
            snap.getMeasurableSnapshot(m.getName()).add(msnap);
        });
        return snap;
    }

    public Agent.Measurements toPB() {
        Agent.Measurements.Builder pb = Agent.Measurements.newBuilder();
        pb.setUUID(getUuid());
        pb.setOffline(offline);
        // Walks the names in sorted order, so the message lists measurements grouped by name
        // rather than in the order they were first added.
        snapshot.forEach((name, measurables) -> measurables.forEach(measurableSnapshot -> {
            Agent.Measurement.Builder m = pb.addMeasurementsBuilder();
            m.setName(measurableSnapshot.getName());
            m.setComponent(measurableSnapshot.getComponent());
            switch (measurableSnapshot.getType()) {
                case Bool:
                    m.setBoolean(measurableSnapshot.asBoolean());
                    break;
                case Dbl:
                    m.setDouble(measurableSnapshot.asDouble());
                    break;
                case Int:
                    m.setInteger(measurableSnapshot.asInt());
                    break;
                case Long:
                    m.setLong(measurableSnapshot.asLong());
                    break;
                // Str and Unknown both end up here and are written as strings.
                default:
                    m.setString(measurableSnapshot.asString());
            }
        }
        ));
        return pb.build();
    }

    /**
     * Appends to any existing lists, so calling load twice gives two entries per measurable. A
     * failure while copying one name is logged, its entries added before the failure stay, and the
     * remaining names are still copied.
     */
    public void load() {
        for (String key : measurements.getKeys()) {
            try {
                measurements.stream(key).forEach(//
                        measurable -> getMeasurableSnapshot(key).add(new MeasurableSnapshot(measurable))//
                );
            } catch (Throwable e) {
                log.error(e);
            }
        }
    }

    @JsonIgnore
    @NotNull
    private List<MeasurableSnapshot> getMeasurableSnapshot(String key) {
        // Creates the list on first use so callers can always append to the result.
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


    public Set<String> keys() {
        return snapshot.keySet();
    }

    @NotNull
    public Stream<MeasurableSnapshot> stream(String key) {
        // An unknown key gives an empty stream.
        List<MeasurableSnapshot> list = snapshot.get(key);
        if (list == null) {
            return Stream.empty();
        }
        return list.stream();
    }

}
