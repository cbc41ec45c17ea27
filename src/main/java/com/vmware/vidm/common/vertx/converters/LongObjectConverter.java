/*
 * Boxed Long counterpart of the Integer converter; unlike the primitive long converter it keeps
 * blank input as null instead of 0.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts request text to Long; a missing or blank value stays null.
 */
public class LongObjectConverter implements Converter<Long> {
    public LongObjectConverter() {
    }

    public Long convert(@Nonnull final String name, @Nullable final String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        try {
            // Text outside long range or with surrounding spaces is reported with the Long class
            // as target.
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ConversionException(name, Long.class, e);
        }
    }
}
