package net.nordarel.agent.emulator;

import java.util.HashMap;
import java.util.Map;

/**
 * Data type of a monitored value, with the numeric id that the "dt=" field of a handle carries.
 */
public enum MonitoringDataType {
    Unknown(0),
    Int(1),
    Unsigned(2),
    Counter(3),
    Counter64(4),
    Gauge(5),
    Double(6),
    String(7),
    HexString(8),
    TimeTick(9);

    static final Map<Integer, MonitoringDataType> mapping = new HashMap<>();

    static {
        for (MonitoringDataType t : values()) {
            mapping.putIfAbsent(t.getValue(), t);
        }
    }

    private final int id;

    MonitoringDataType(int id) {
        this.id = id;
    }

    public int getValue() {
        return id;
    }

    public static MonitoringDataType reverse(int value) {
        // Ids with no constant map to Unknown, never to null.
        return mapping.getOrDefault(value, Unknown);
    }
}
