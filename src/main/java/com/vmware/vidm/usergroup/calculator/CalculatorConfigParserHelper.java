package com.vmware.vidm.usergroup.calculator;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Static helpers only. The private constructor blocks instantiation.
 */
public class CalculatorConfigParserHelper {

    private static final Logger log = LoggerFactory.getLogger(CalculatorConfigParserHelper.class);

    private CalculatorConfigParserHelper() {

    }

    /**
     * Parse and return an optional of T
     *
     * Incorrect calculator configurations do not fail hard: this method logs an error
     * and returns an empty Optional when the value cannot be parsed.
     *
     */
    public static <T> Optional<T> safeGetConfigValue(
         @Nullable final Map<String, String> properties,
         final String configName,
         final Function<String, T> converter) {

        // A null map is treated like a missing key.
        if (properties == null) {
            return Optional.empty();
        }

        final String configValue = properties.get(configName);
        try {
            // The value is trimmed first, and a missing or blank value returns empty without
            // calling the converter. For example, " 200 " with Integer::parseInt gives
            // Optional.of(200), and "abc" logs an error and gives empty. A converter that returns
            // null also gives empty.
            return Optional.ofNullable(configValue)
                .map(StringUtils::trim)
                .filter(StringUtils::isNotBlank)
                .map(converter::apply);
        } catch (Exception ex) {
           final String exceptionString =  ex.toString();
           log.error("Calculator property value {} for {} failed to parse. {}",
                        configValue, configName, exceptionString);
            return Optional.empty();
        }
    }
}
