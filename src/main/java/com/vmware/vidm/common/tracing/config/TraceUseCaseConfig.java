/*
 * Holds one use case's sampling settings, a fixed target and a rate, starting from the class
 * defaults. The setters serve Jackson, and the with methods return this for chaining. Equality and
 * hashCode use both fields, with the rate compared by Float.compare.
 */
package com.vmware.vidm.common.tracing.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.Objects;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TraceUseCaseConfig implements Serializable {

	// Defaults
	static public int DEFAULT_FIXED_TARGET   = 1;    // requests sampled per second before the rate applies
	static public float DEFAULT_RATE         = 0.05f; // fraction of further requests to be sampled

	private int fixedTarget;
	private float rate;

	/**
	 * Reads the static defaults when the object is constructed, so changing those fields affects
	 * only configs created afterwards.
	 */
	public TraceUseCaseConfig() {
		this.fixedTarget = DEFAULT_FIXED_TARGET;
		this.rate = DEFAULT_RATE;
	}

	public float getRate() {
		return rate;
	}

	public void setRate(float rate) {
		this.rate = rate;
	}

	/**
	 * Changes this instance rather than a copy; calling it on a config taken from a TraceConfig
	 * map changes the stored entry.
	 */
	public TraceUseCaseConfig withRate(float rate) {
		this.rate = rate;
		return this;
	}

	public int getFixedTarget() {
		return fixedTarget;
	}

	public void setFixedTarget(int fixedTarget) {
		this.fixedTarget = fixedTarget;
	}

	public TraceUseCaseConfig withFixedTarget(int fixedTarget) {
		this.fixedTarget = fixedTarget;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final TraceUseCaseConfig that = (TraceUseCaseConfig)o;
		return fixedTarget == that.fixedTarget &&
				Float.compare(that.rate, rate) == 0;
	}

	@Override
	public int hashCode() {
		return Objects.hash(fixedTarget, rate);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
				.append(": [ \n")
				.append(" fixedTarget: ")
				.append(this.fixedTarget)
				.append(" rate: ")
				.append(this.rate)
				.append("]");
		return builder.toString();
	}

}
