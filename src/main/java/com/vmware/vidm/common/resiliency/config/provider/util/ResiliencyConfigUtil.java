/*
 * Converts ResiliencyConfiguration to and from JSON through one shared Jackson ObjectMapper, and
 * merges an override configuration onto a default one key by key. Both conversions absorb null
 * input and Jackson failures: they log the problem and return an empty Optional or null instead of
 * throwing. mergeConfiguration builds a fresh configuration and fills its four maps through
 * mergeMaps, so the merge itself alters neither input.
 */
package com.vmware.vidm.common.resiliency.config.provider.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.vidm.common.resiliency.config.ResiliencyConfiguration;

import jakarta.annotation.Nullable;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class ResiliencyConfigUtil {
    private static final Logger log = LoggerFactory.getLogger(ResiliencyConfigUtil.class);
    /**
     * Shared by every call. The static block below configures it before any method can use it, and
     * after that Jackson allows concurrent reads and writes.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    static {
        // Ignore unknown properties
        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    private ResiliencyConfigUtil(){}

    public static Optional<ResiliencyConfiguration> fromJson(@Nullable String json) {
        if (json == null) {
            log.debug("Null json passed");
            return Optional.empty();
        }
        try {
            log.debug("De-serializing from json: {}", json);
            // Unknown properties are ignored, so JSON with fields this class lacks still parses.
            // Malformed JSON or a type mismatch lands in the catch and yields an empty Optional.
            return Optional.of(objectMapper.readValue(json, ResiliencyConfiguration.class));
        } catch (IOException e) {
            log.error("Failed to de-serialize Json: " + json, e);
            return Optional.empty();
        }
    }

    @Nullable
    public static String toJson(@Nullable ResiliencyConfiguration resiliencyConfiguration) {
        if (resiliencyConfiguration == null) {
            log.debug("Null resiliencyConfiguration");
            return null;
        }
        try {
            log.debug("Serializing to json: {}", resiliencyConfiguration);
            return objectMapper.writeValueAsString(resiliencyConfiguration);
        } catch (IOException e) {
            log.error("Failed to serialize : " + resiliencyConfiguration, e);
            return null;
        }
    }

    public static ResiliencyConfiguration mergeConfiguration(ResiliencyConfiguration overrideConfig,
                                                             ResiliencyConfiguration defaultConfig) {
        // Only the override's two disabled flags are copied, so the default's flags are never
        // read. Each map, by contrast, takes keys from both configurations.
        ResiliencyConfiguration mergedConfig = new ResiliencyConfiguration();
        mergedConfig.setConcurrencyThrottlingDisabled(overrideConfig.isConcurrencyThrottlingDisabled());
        mergedConfig.setRateLimitingDisabled(overrideConfig.isRateLimitingDisabled());
        mergedConfig.setRateLimits(mergeMaps(overrideConfig.getRateLimits(), defaultConfig.getRateLimits()));
        mergedConfig.setConcurrencyThrottle(mergeMaps(overrideConfig.getConcurrencyThrottle(),
                defaultConfig.getConcurrencyThrottle()));
        mergedConfig.setCircuitBreakerConfigs(mergeMaps(overrideConfig.getCircuitBreakerConfigs(),
                defaultConfig.getCircuitBreakerConfigs()));
        mergedConfig.setTimeouts(mergeMaps(overrideConfig.getTimeouts(), defaultConfig.getTimeouts()));

        return mergedConfig;
    }

    private static<T> Map<String, T> mergeMaps(Map<String, T> overrideMap,
                                               Map<String, T> defaultMap) {
        // Starts from a copy of the override map, then adds only the default entries whose key it
        // lacks. For example, override {a=1} and default {a=2, b=3} give {a=1, b=3}. A key the
        // override maps to null still counts as present. Both maps must be non-null.
        HashMap<String, T> mergedMap = new HashMap<>(overrideMap);
        defaultMap.entrySet().stream()
                .filter(defaultEntry -> !overrideMap.containsKey(defaultEntry.getKey()))
                .forEach(defaultEntry -> mergedMap.put(defaultEntry.getKey(), defaultEntry.getValue()));
        return mergedMap;
    }
}
