/*
 * Holds tracing settings read from JSON: an enabled flag, a default fixed target and rate, and
 * per-use-case overrides keyed by use case name. getTraceConfigByUseCase resolves a name to its
 * stored override. When the name is blank or has no entry, it builds a fresh config from the two
 * defaults instead. Unknown JSON properties are ignored, and setDefaultConfig carries @JsonIgnore,
 * so the defaults are bound through the flat defaultFixedTarget and defaultRate fields.
 */
package com.vmware.vidm.common.tracing.config;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jakarta.annotation.Nonnull;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;

@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public class TraceConfig implements Serializable {

	private int defaultFixedTarget;
	private float defaultRate;
	private boolean enabled;
	private Map<String, TraceUseCaseConfig> traceSettings;

	/**
	 * Starts disabled, with an empty map and the TraceUseCaseConfig defaults as they stand when
	 * the object is constructed.
	 */
	public TraceConfig() {
		this.defaultFixedTarget = TraceUseCaseConfig.DEFAULT_FIXED_TARGET;
		this.defaultRate = TraceUseCaseConfig.DEFAULT_RATE;
		this.enabled = false;
		this.traceSettings = new HashMap<>();
	}

	/**
	 * Returns the stored map itself, so changes made by a caller alter later lookups.
	 */
	public Map<String, TraceUseCaseConfig> getTraceSettings() {
		return traceSettings;
	}

	/**
	 * Map from use case names to specific trace config
	 *
	 * @param traceSettings map,
	 *                      null is interpreted as there are no specific route to be sampled using use cases
	 */
	public void setTraceSettings(Map<String, TraceUseCaseConfig> traceSettings) {
		// Keeping the map non-null lets getTraceConfigByUseCase call get without a check; a
		// non-null map is stored as given, not copied.
		this.traceSettings = traceSettings == null ? new HashMap<>() : traceSettings;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getDefaultFixedTarget() {
		return defaultFixedTarget;
	}

	public void setDefaultFixedTarget(int defaultFixedTarget) {
		this.defaultFixedTarget = defaultFixedTarget;
	}

	public float getDefaultRate() {
		return defaultRate;
	}

	public void setDefaultRate(float defaultRate) {
		this.defaultRate = defaultRate;
	}

	@Nonnull
	public TraceUseCaseConfig getDefaultConfig() {
		// A new object each call, so callers cannot change the stored defaults
		return new TraceUseCaseConfig()
				.withFixedTarget(this.defaultFixedTarget)
				.withRate(this.defaultRate);
	}

	/**
	 * Copies the two values rather than keeping the object, so later changes to the argument do
	 * not reach this config.
	 */
	@JsonIgnore
	public void setDefaultConfig(@Nonnull TraceUseCaseConfig defaultConfig) {
		// Keep the current defaults if a null is passed
		if (defaultConfig != null) {
			this.defaultFixedTarget = defaultConfig.getFixedTarget();
			this.defaultRate = defaultConfig.getRate();
		}
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		final TraceConfig that = (TraceConfig)o;
		// Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0, unlike ==.
		return defaultFixedTarget == that.defaultFixedTarget &&
				Float.compare(that.defaultRate, defaultRate) == 0 &&
				enabled == that.enabled &&
				Objects.equals(traceSettings, that.traceSettings);
	}

	@Override
	public int hashCode() {
		return Objects.hash(defaultFixedTarget, defaultRate, enabled, traceSettings);
	}

	@Nonnull
	public TraceUseCaseConfig getTraceConfigByUseCase(String useCaseName) {
		// Null, empty and whitespace-only names all fall back to the defaults; for example "login"
		// with no map entry yields a new config holding defaultFixedTarget and defaultRate.
		if (StringUtils.isBlank(useCaseName)) {
			return getDefaultConfig();
		}
		TraceUseCaseConfig useCaseConfig = this.traceSettings.get(useCaseName);
		// A found override is the stored object itself, so mutating it changes this config.
		return useCaseConfig == null ? getDefaultConfig() : useCaseConfig;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
				.append(": \n ")
				.append("enabled: ")
				.append(this.enabled)
				.append("\ndefaultFixedTarget: ")
				.append(this.defaultFixedTarget)
				.append("\ndefaultRate: ")
				.append(this.defaultRate)
				.append("\ntraceSettings: ")
				.append(this.traceSettings);

		return builder.toString();
	}
}
