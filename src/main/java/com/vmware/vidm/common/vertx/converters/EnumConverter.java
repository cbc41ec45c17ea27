/*
 * Converts a string to one of an enum class's constants by matching the constant name, either
 * exactly or ignoring case depending on the constructor flag.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.Arrays;
import java.util.Optional;

public class EnumConverter implements Converter<Enum<?>> {
    private final boolean caseSensitive;
    /**
     * Expected to be an enum class, since convert streams its getEnumConstants result.
     */
    private final Class<?> enumClass;

    public EnumConverter(boolean caseSensitive, Class<?> enumClass) {
        this.caseSensitive = caseSensitive;
        this.enumClass = enumClass;
    }

    public Enum<?> convert(@Nonnull final String name, @Nullable final String value) {
        // A missing value maps to null rather than to an error.
        if (value == null) {
                return null;
        }

        // Scans the constants in declaration order and takes the first name match; ignoring case,
        // "red" matches RED.
        Optional<?> enumOptional = Arrays.stream(enumClass.getEnumConstants())
                .filter(val -> {
                        Enum enumValue = (Enum) val;
                        return caseSensitive ? enumValue.name().equals(value) : enumValue.name().equalsIgnoreCase(value);
                })
                .findFirst();

        // No match, an empty string included, throws ConversionException with the parameter name
        // and the type reported as Enum.
        if (!enumOptional.isPresent()) {
            throw new ConversionException(name, enumClass, new IllegalArgumentException("Enum value is invalid"));
        }

        return (Enum<?>) enumOptional.get();
    }
}
