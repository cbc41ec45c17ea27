/*
 * Contract for turning a named request parameter's string value, which may be null, into a typed
 * value.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

@FunctionalInterface
public interface Converter<T> {
    T convert(@Nonnull final String name, @Nullable final String value);
}
