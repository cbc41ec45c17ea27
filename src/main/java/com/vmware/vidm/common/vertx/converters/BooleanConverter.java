/*
 * Converts a request parameter string to a Boolean: only "true", in any letter case, gives true,
 * and null or any other text gives false.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

public class BooleanConverter implements Converter<Boolean> {
    public BooleanConverter() {
    }

    public Boolean convert(@Nonnull final String name, @Nullable final String value) {
        return Boolean.valueOf(value);
    }
}
