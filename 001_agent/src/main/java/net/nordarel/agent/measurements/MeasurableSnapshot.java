/*
 * Captures a Measurable's name, component and current value once, as a string with a type tag. The
 * value is read back later through the as* parsers. The bean accessors and the no-argument
 * constructor let a snapshot be built field by field too.
 */
package net.nordarel.agent.measurements;

import java.io.Serializable;

import net.nordarel.agent.measurements.measurable.Measurable;

/**
 * The value of one Measurable at one time, kept as a string with its type.
 */
public class MeasurableSnapshot implements Serializable {

    public enum ValueType { Bool, Dbl, Int, Long, Str, Unknown }

    private String name;
    private String component;
    private String value;
    private ValueType type = ValueType.Unknown;

    public MeasurableSnapshot() {
    }

    public MeasurableSnapshot(Measurable m) {
        name = m.name();
        component = m.component();
        // observe() runs once here, so the snapshot keeps that moment's value; a null value is
        // stored as the string "null" with type Unknown.
        Object v = m.observe();
        value = String.valueOf(v);
        if (v instanceof Boolean) {
            type = ValueType.Bool;
        } else if (v instanceof Double) {
            type = ValueType.Dbl;
        } else if (v instanceof Integer) {
            type = ValueType.Int;
        } else if (v instanceof java.lang.Long) {
            type = ValueType.Long;
        } else if (v instanceof String) {
            // Any other value class, such as Float or Short, leaves the type Unknown while the
            // value still holds its string.
            type = ValueType.Str;
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public ValueType getType() {
        return type;
    }

    public void setType(ValueType type) {
        this.type = type;
    }

    /**
     * The as* readers parse the stored string: asBoolean gives true only for "true" in any letter
     * case, and the numeric ones throw NumberFormatException on other text, such as asInt on
     * "2.5".
     */
    public boolean asBoolean() {
        return Boolean.parseBoolean(value);
    }

    public double asDouble() {
        return Double.parseDouble(value);
    }

    public int asInt() {
        return Integer.parseInt(value);
    }

    public long asLong() {
        return java.lang.Long.parseLong(value);
    }

    public String asString() {
        return value;
    }
}
