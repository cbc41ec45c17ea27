/*
 * Looks up the converter for a target parameter type. A static table filled once covers int,
 * Integer, long, Long, boolean, Boolean, UUID and String. Enum types instead get a new
 * EnumConverter on each lookup, so the caller's case-sensitivity choice can apply.
 */
package com.vmware.vidm.common.vertx.converters;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Registry of type converters to be used for the translation of
 * request parameter values received from HTTP clients
 *
 */
public class ConverterRegistry {
    /**
     * Keyed by exact class, so primitive and wrapper types each need their own entry; it is only
     * read after the static block fills it.
     */
    @SuppressWarnings("rawtypes")
	private static final Map<Class, Converter> converterMap = new HashMap<>();

    static {
        converterMap.put(int.class, new IntConverter());
        converterMap.put(Integer.class, new IntegerConverter());
        converterMap.put(long.class, new LongPrimaryConverter());
        converterMap.put(Long.class, new LongObjectConverter());
        converterMap.put(boolean.class, new BooleanConverter());
        converterMap.put(Boolean.class, new BooleanConverter());
        converterMap.put(UUID.class, new UUIDConverter());
        // Strings pass through unchanged, null included.
        converterMap.put(String.class, (name, value) -> {
            return value;
        });
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
	public static Converter getConverter(@Nonnull final Class clazz, final boolean caseSensitive) {
        if (clazz.isEnum()) {
            return new EnumConverter(caseSensitive, clazz);
        } else {
            // Gives null for any type not in the table, so callers must handle unsupported types.
            return converterMap.get(clazz);
        }
    }
}
