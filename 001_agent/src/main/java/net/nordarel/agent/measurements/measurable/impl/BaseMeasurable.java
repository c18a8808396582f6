/*
 * A Measurable backed by a supplier that is called on every observe(), so each read sees the live
 * value and nothing is cached.
 */
package net.nordarel.agent.measurements.measurable.impl;

import java.util.function.Supplier;

import net.nordarel.agent.measurements.measurable.Measurable;

import org.jetbrains.annotations.NotNull;

/**
 * Measurable whose value comes from a supplier, evaluated on every observe().
 */
public class BaseMeasurable<T> implements Measurable<T> {
    private final String name;
    private final String component;
    private final Supplier<T> supplier;

    public BaseMeasurable(String name, String component, Supplier<T> supplier) {
        this.name = name;
        this.component = component;
        this.supplier = supplier;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public String component() {
        return component;
    }

    @Override
    public T observe() {
        return supplier.get();
    }

    @Override
    public int compareTo(@NotNull Measurable o) {
        // Orders by name alone, so two measurables with the same name in different components
        // compare as equal, and a sorted set keeps only one of them.
        return name().compareTo(o.name());
    }

    @Override
    public String toString() {
        // Renders as component.name, e.g. "JVM.jvmMemUsed".
        return component + "." + name;
    }
}
