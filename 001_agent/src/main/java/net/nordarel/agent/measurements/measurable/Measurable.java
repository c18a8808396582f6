package net.nordarel.agent.measurements.measurable;

/**
 * A named value of a component, read each time it is observed.
 */
public interface Measurable<T> extends Comparable<Measurable> {
    String name();

    String component();

    T observe();
}
