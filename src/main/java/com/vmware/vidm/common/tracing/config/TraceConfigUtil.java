/*
 * Converts TraceConfig to and from JSON. It also turns a map of URL templates to use case names
 * into an X-Ray sampling rule manifest serialized as JSON. That manifest has one rule per URL,
 * with path parameters changed to wildcards and the fixed target and rate of that URL's use case.
 * It also has a default rule that samples nothing. With no TraceConfig, the manifest has only a
 * default rule built from the use case defaults.
 */
package com.vmware.vidm.common.tracing.config;

import com.amazonaws.xray.strategy.sampling.manifest.SamplingRuleManifest;
import com.amazonaws.xray.strategy.sampling.rule.SamplingRule;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.google.common.annotations.VisibleForTesting;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class TraceConfigUtil {

	private static final Logger log = LoggerFactory.getLogger(TraceConfigUtil.class);

	/**
	 * The rules mapper writes snake_case names, ignores unknown properties and accepts comments.
	 * The trace config mapper keeps Jackson's default camelCase names to match TraceConfig's
	 * properties.
	 */
	private static final ObjectMapper objectMapperForXRayRules;
	private static final ObjectMapper objectMapperForTraceConfig;

	private static final String PATH_ALL = "*";
	private static final String HTTP_METHOD_ALL = "*";
	/**
	 * Zero fixed target and zero rate are used only for the default rule built when a TraceConfig
	 * is present.
	 */
	private static final int DEFAULT_FIXED_TARGET = 0;
	private static final float DEFAULT_RATE = 0f;

	private static final String EMPTY_HOST = null;
	private static final String EMPTY_PATH = null;
	private static final String EMPTY_METHOD = null;

	static {
		// ObjectMapper should be initialized once and then used as a singleton
		objectMapperForXRayRules = new ObjectMapper()
				.setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
				// Ignore unknown properties
				.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
				// Allow JSON comments for XRay rules
				.configure(JsonParser.Feature.ALLOW_COMMENTS, true);
		objectMapperForTraceConfig = new ObjectMapper();
	}

	private TraceConfigUtil() {
	}

	/**
	 * Null input and a parse failure both give an empty Optional; a failure is logged together
	 * with the full JSON text.
	 */
	public static Optional<TraceConfig> fromJson(@Nullable String json) {
		if (json == null) {
			log.debug("Null json passed");
			return Optional.empty();
		}
		try {
			log.debug("De-serializing from json: {}", json);
			return Optional.of(objectMapperForTraceConfig.readValue(json, TraceConfig.class));
		}

		catch (IOException e) {
			log.error("Failed to de-serialize Json: " + json, e);
			return Optional.empty();
		}
	}

	@Nullable
	public static String toJson(@Nullable TraceConfig traceConfig) {
		if (traceConfig == null) {
			log.debug("Null traceConfig");
			return null;
		}
		try {
			log.debug("Serializing to json: {}", traceConfig);
			return objectMapperForTraceConfig.writeValueAsString(traceConfig);
		}
		catch (IOException e) {
			log.error("Failed to serialize : " + traceConfig, e);
			return null;
		}
	}

	public static String toXRaySamplingRules(Map<String, String> urlUseCaseMap, @Nullable TraceConfig traceConfig) {
		log.debug("Building sampling rules");
		try {
			SamplingRuleManifestBuilder builder = SamplingRuleManifestBuilder.aSamplingRuleManifest();
			log.debug("Sampling rule manifest is built");
			if (traceConfig == null) {
				log.warn("TraceConfigProvider is not available. XRay tracing is not enabled. ");
				// Default rule with the use case defaults for fixed target and rate
				builder.withDefaultRule(new SamplingRule(
						EMPTY_HOST,
						EMPTY_HOST,
						EMPTY_METHOD,
						EMPTY_PATH,
						TraceUseCaseConfig.DEFAULT_FIXED_TARGET,
						TraceUseCaseConfig.DEFAULT_RATE));
			} else {
				log.debug("Trace config is not null");
				log.debug("Building with sampling rule");
				urlUseCaseMap.forEach((url, useCase) -> {
					TraceUseCaseConfig useCaseConfig = traceConfig.getTraceConfigByUseCase(useCase);
					log.debug("TraceUseCaseConfig object = {}", useCaseConfig.toString());
					builder.withSamplingRule(
							new SamplingRule(EMPTY_HOST, HTTP_METHOD_ALL, HTTP_METHOD_ALL, replacePathParamToWildcard(url),
									useCaseConfig.getFixedTarget(), useCaseConfig.getRate()));

				});
				log.debug("Building with default rule");
				// Requests matching no rule are not sampled
				builder.withDefaultRule(new SamplingRule(EMPTY_HOST,
						EMPTY_HOST, EMPTY_METHOD, EMPTY_PATH, DEFAULT_FIXED_TARGET, DEFAULT_RATE));
			}
			SamplingRuleManifest samplingRuleManifest = builder.build();
			log.debug("Sampling rule manifest = {}, default rule = {}, version = {}", samplingRuleManifest.getRules(),
					samplingRuleManifest.getDefaultRule(), samplingRuleManifest.getVersion());
			// If manifest serialization fails, the error is logged and this empty string is
			// returned instead of an exception.
			String idmXRayConfigJsonString = "";
			try {
				idmXRayConfigJsonString = objectMapperForXRayRules.writeValueAsString(samplingRuleManifest);
				log.debug("XRay sampling rules in json: {}", idmXRayConfigJsonString);
			} catch (Exception exception) {
				log.error("Failed to serialize : " + samplingRuleManifest, exception);
			}
			log.info("XRay sampling rules: {}", idmXRayConfigJsonString);
			return idmXRayConfigJsonString;

		} catch (Exception e) {
			// Any other failure while building the rules is rethrown wrapped in a
			// RuntimeException.
			log.debug("In catch block. Error is {}", e.toString());
			throw new RuntimeException(e);
		}
	}

	/**
	 * Converts url with path params to wildcard.
	 *
	 * Example: /v1/tenants/:tenantId/users => /v1/tenants/*\/users
	 *
	 * @param url url with path params
	 */
	@VisibleForTesting
	static String replacePathParamToWildcard(String url) {
		return url
				.replaceAll(":.*?(/|$)", "*$1");
	}
}
