/*
 * Supplies a Measurable with an empty name and component whose observe returns the value fixed at
 * construction. Equality and hash code depend only on that value.
 */
package net.nordarel.agent.measurements.measurable.impl;

import java.util.Objects;

import net.nordarel.agent.measurements.measurable.Measurable;

import org.jetbrains.annotations.NotNull;

public class EmptyMeasurable<T> implements Measurable<T> {
	private final T defaultValue;

	public EmptyMeasurable(T defaultValue) {
		this.defaultValue = defaultValue;
	}

	@Override
	public String name() {
		return "";
	}

	@Override
	public String component() {
		return "";
	}

	@Override
	public T observe() {
		return defaultValue;
	}

	/**
	 * Orders by name only. Since this name is empty, any measurable with a non-empty name compares
	 * greater; for example, against "cpu" the result is -3.
	 */
	@Override
	public int compareTo(@NotNull Measurable o) {
		return name().compareTo(o.name());
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EmptyMeasurable<?> that = (EmptyMeasurable<?>) o;
		return Objects.equals(defaultValue, that.defaultValue);
	}

	@Override
	public int hashCode() {
		return Objects.hash(defaultValue);
	}
}
