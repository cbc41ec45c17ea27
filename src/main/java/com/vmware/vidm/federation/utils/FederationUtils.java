/*
 * Static string helpers with no shared state: case-insensitive membership tests over collections
 * and map keys, case-insensitive comparison of optional strings, picking the first non-blank list
 * entry, and UTF-8 Base64 encoding and decoding. The logger is used only when decoding fails.
 */
package com.vmware.vidm.federation.utils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FederationUtils {
    private static final Logger log = LoggerFactory.getLogger(FederationUtils.class);

    private FederationUtils() {}

    /**
     * Returns false for a null or empty collection. Otherwise it returns true when any element
     * equals valueToCheck ignoring case, so a null element matches a null valueToCheck.
     */
    public static boolean containsIgnoreCases(final Collection<String> values, final String valueToCheck) {
        if (CollectionUtils.isEmpty(values)) {
            return false;
        } else {
            return values.stream().
                    anyMatch(value -> StringUtils.equalsIgnoreCase(value, valueToCheck));
        }
    }

    /**
     * Only keys are compared, ignoring case, and values are never looked at; a null or empty map
     * gives false.
     */
    public static boolean containsKeyIgnoreCases(final Map<String, String> values, final String valueToCheck) {
        if (MapUtils.isEmpty(values)) {
            return false;
        } else {
            return values.keySet().stream().anyMatch(value -> StringUtils.equalsIgnoreCase(value, valueToCheck));
        }
    }

    /**
     * Two empty Optionals count as equal, while one present and one empty are unequal; the
     * Optional arguments themselves must not be null.
     */
    public static boolean equalsIgnoreCases(final Optional<String> left, final Optional<String> right) {
        return (!left.isPresent() && !right.isPresent())
                || (left.isPresent() && right.isPresent()
                && StringUtils.equalsIgnoreCase(left.get(), right.get()));
    }

    public static Optional<String> getFirstValue(List<String> values) {
        if (CollectionUtils.isEmpty(values)) {
            return Optional.empty();
        } else {
            // Skips null, empty and whitespace-only entries, so [" ", "a", "b"] gives Optional of
            // "a", and a list of only blanks gives empty.
            return values.stream().filter(StringUtils::isNotBlank).findFirst();
        }
    }

    public static String getBase64EncodedString(String string) {
        // Null and empty input come back unchanged rather than encoded.
        return !StringUtils.isEmpty(string) ?
                Base64.getEncoder().encodeToString(string.getBytes(StandardCharsets.UTF_8))
                : string;
    }

    public static String getBase64DecodedString(String string) {
        try {
            // Null and empty input pass through unchanged via orElse(string), so decoding runs
            // only on non-empty text.
            return Optional.ofNullable(string)
                    .filter(str -> !str.isEmpty())
                    .map(str -> new String(Base64.getDecoder()
                            .decode(str.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8))
                    .orElse(string);
        } catch (IllegalArgumentException e) { //if a string is NOT base64-encoded
            // Invalid Base64 yields null rather than the input, so callers must treat null as a
            // decode failure, distinct from the empty-input case.
            log.info("Failed to decode base64 string: {}", e.getMessage());
            return null;
        }
    }
}
