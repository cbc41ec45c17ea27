/*
 * Turns one named request value into an Integer, reporting malformed text as a ConversionException
 * that names the value.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts request text to Integer; a missing or blank value stays null.
 */
public class IntegerConverter implements Converter<Integer> {
    public IntegerConverter() {
    }

    public Integer convert(@Nonnull final String name, @Nullable final String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // No trimming happens, so " 42" fails, and "2147483648", one past int range, throws.
            return Integer.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ConversionException(name, Integer.class, e);
        }
    }
}
