/*
 * Static helpers for Optional: unwrap it or fail with a message, or fall back lazily to a second
 * Optional.
 */
package com.vmware.vidm.federation.utils;

import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;

public class OptionalUtils {

    private OptionalUtils() {

    }

    public static <T> T get(Optional<T> optionalValue, String message) {
        return optionalValue.orElseThrow(() -> new IllegalStateException(message));
    }

    /**
     * The supplier runs only when the first value is empty; a null result from it throws
     * NullPointerException.
     */
    public static <T> Optional<T> or(Optional<T> optionalValue, Supplier<Optional<T>> supplier) {
        if (optionalValue.isPresent()) {
            return optionalValue;
        }

        return Objects.requireNonNull(supplier.get());
    }
}
