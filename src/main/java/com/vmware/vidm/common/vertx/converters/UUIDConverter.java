/*
 * Parses a request value into a UUID and maps absent input to null.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class UUIDConverter implements Converter<UUID> {
    public UUIDConverter() {
    }

    public UUID convert(@Nonnull final String name, @Nullable final String value) {
        // Only null or empty give null; a whitespace-only value goes on to parsing and fails
        // there.
        if (StringUtils.isEmpty(value)) {
            return null;
        } else {
            try {
                return UUID.fromString(value);
            } catch (Exception e) {
                throw new ConversionException(name, UUID.class, e);
            }
        }
    }
}
