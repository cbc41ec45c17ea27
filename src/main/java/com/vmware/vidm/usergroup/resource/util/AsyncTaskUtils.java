/*
 * Parses a comma-separated request value into a list of enum constants, failing on the first token
 * that names no constant.
 */
package com.vmware.vidm.usergroup.resource.util;

import com.vmware.vidm.usergroup.resource.exception.InvalidEnumConstantException;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class AsyncTaskUtils {

    private AsyncTaskUtils() {
    }

    /**
     * Example: " read, Write " yields [READ, WRITE] for an enum with those constants. Order and
     * duplicates are kept as given, and null or blank input gives an empty, unmodifiable list.
     */
    public static <T extends Enum<T>> List<T> getEnumsFromCommaSeparatedString(final String commaSeparatedString,
            final Class<T> enumType,
            final String attribute) {
        if (commaSeparatedString == null || commaSeparatedString.isBlank()) {
            return List.of();
        }
        return Arrays.stream(commaSeparatedString.split(","))
                .map(String::trim)
                .map(value -> {
                    try {
                        // Matching is case-insensitive only because input is upper-cased, so
                        // constants must be declared upper case. An empty segment, as in "a,,b",
                        // fails here. A trailing comma does not, because split drops trailing
                        // empty strings.
                        return Enum.valueOf(enumType, value.toUpperCase());
                    } catch (IllegalArgumentException e) {
                        // Reports the trimmed value, before upper-casing, together with the
                        // caller-supplied attribute name.
                        throw InvalidEnumConstantException.forParameterAndValue(attribute, value);
                    }
                })
                .collect(Collectors.toList());
    }

}
