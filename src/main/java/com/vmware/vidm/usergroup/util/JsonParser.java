/*
 * Converts between Java objects and JSON text through one shared static Jackson ObjectMapper,
 * handling single objects, maps with given key and value classes, and lists with a given element
 * class. Each method catches any exception from Jackson, logs it with the input and the target
 * classes, and rethrows it wrapped in an IllegalArgumentException, so callers only have to handle
 * one unchecked failure type.
 */
package com.vmware.vidm.usergroup.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.CollectionType;
import com.fasterxml.jackson.databind.type.MapType;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JsonParser {

    /**
     * Private so the class, which only has static helpers, cannot be instantiated.
     */
    private JsonParser() {
    }

    private static final Logger LOGGER = LoggerFactory.getLogger(JsonParser.class);
    /**
     * Shared by every method here and visible to the rest of the package; it uses Jackson's
     * default settings, so reading JSON that has properties unknown to the target class fails and
     * ends in an IllegalArgumentException.
     */
    static final ObjectMapper OBJECT_MAPPER =
            new com.fasterxml.jackson.databind.ObjectMapper();

    /**
     * This method writes the object as string json.
     */
    public static String writeObjectAsJsonString(final Object object) {

        try {
            // Any serialization failure is caught below, so the checked Jackson exception never
            // reaches the caller.
            return OBJECT_MAPPER.writeValueAsString(object);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as string", e);
            // The original exception is kept as the cause, so callers can still inspect the
            // Jackson error.
            throw new IllegalArgumentException(e);
        }

    }

    /**
     * This method read the json and converts to the object as per requested type.
     */
    public static <T> T parseMessageFromString(final String message, final Class<T> clazz) {

        try {
            // Binds the whole JSON text to the given class; generic type arguments cannot be
            // expressed this way, which is why the map and list helpers below build explicit
            // types.
            return OBJECT_MAPPER.readValue(message, clazz);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as json message {} to class {} Exception: {}", message, clazz.getName(),
                    e);
            throw new IllegalArgumentException(e);
        }

    }

    /**
     * Builds a Map type from the key and value classes so Jackson converts each entry; for
     * example, String keys with Integer values turn {"a":1} into a map from "a" to 1.
     */
    public static <K, V> Map<K, V> parseJsonStringToMap(final String jsonString, final Class<K> keyClass,
            final Class<V> valueClass) {

        try {
            // The type factory is needed because Map.class alone would leave entries untyped.
            final MapType mapType = OBJECT_MAPPER.getTypeFactory().constructMapType(Map.class, keyClass,
                    valueClass);
            return OBJECT_MAPPER.readValue(jsonString, mapType);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as json map with message {}, keyClass {} and valueClass {}." +
                    " Exception: {}", jsonString, keyClass.getName(), valueClass.getName(), e);
            throw new IllegalArgumentException(e);
        }

    }

    public static <T> List<T> parseJsonStringToList(final String jsonString, final Class<T> clazz) {

        try {
            // The element class is bound into a List type so each array element is read as that
            // class instead of a generic map.
            final CollectionType collectionType = OBJECT_MAPPER.getTypeFactory().constructCollectionType(List
                    .class, clazz);
            return OBJECT_MAPPER.readValue(jsonString, collectionType);
        } catch (Exception e) {
            LOGGER.error("Failed to serialize as json list with message {} and clazz {}." +
                    " Exception: {}", jsonString, clazz.getName(), e);
            throw new IllegalArgumentException(e);
        }

    }

}
