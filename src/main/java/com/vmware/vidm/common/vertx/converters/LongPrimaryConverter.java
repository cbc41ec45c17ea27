package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;

/**
 * Converts request text to a primitive long; a missing or blank value becomes 0, as
 * {@link IntConverter} does for int.
 */
public class LongPrimaryConverter implements Converter<Long> {
    public LongPrimaryConverter() {
    }

    public Long convert(@Nonnull final String name, @Nullable final String value) {
        if (StringUtils.isBlank(value)) {
            return 0L;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new ConversionException(name, Long.TYPE, e);
        }
    }
}
