/*
 * Parses a request value as a primitive int, treating blank input as zero.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

public class IntConverter implements Converter<Integer> {
    public IntConverter() {
    }

    public Integer convert(@Nonnull final String name, @Nullable final String value) {
        // Null, empty or whitespace-only values give 0 instead of an error.
        if (StringUtils.isBlank(value)) {
            return 0;
        } else {
            try {
                // "12a" or a value beyond int range throws NumberFormatException, which is
                // reported as a ConversionException for type int.
                return Integer.valueOf(value);
            } catch (NumberFormatException e) {
                throw new ConversionException(name, Integer.TYPE, e);
            }
        }
    }
}
