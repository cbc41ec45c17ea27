package com.vmware.vidm.cache;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.vmware.vidm.cache.redis.exception.EncodingException;

import jakarta.annotation.Nullable;

import java.io.IOException;

/**
 * Turns {@link CachedObject}s into UTF-8 JSON bytes and back. The JSON names the concrete class (see
 * {@link CachedObject}), so {@link #deserialize(byte[])} gives back an object of the stored class. Optional
 * and java.time fields are supported.
 *
 * @param <V> the type of the values
 */
public class JsonObjectSerializer<V extends CachedObject> {

    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new Jdk8Module())
            .registerModule(new JavaTimeModule())
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS)
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);

    /**
     * @throws EncodingException if the value can't be written as JSON
     */
    public byte[] serialize(V value) {
        try {
            return mapper.writeValueAsBytes(value);
        } catch (IOException e) {
            throw new EncodingException("Failed to serialize " + (value == null ? null : value.getClass()), e);
        }
    }

    /**
     * Null or empty bytes give null.
     *
     * @throws EncodingException if the bytes are not the JSON of a {@link CachedObject}
     */
    @Nullable
    @SuppressWarnings("unchecked")
    public V deserialize(byte[] bytes) {
        if (bytes == null || bytes.length == 0) {
            return null;
        }
        try {
            return (V) mapper.readValue(bytes, CachedObject.class);
        } catch (IOException | ClassCastException e) {
            throw new EncodingException("Failed to deserialize cached object", e);
        }
    }
}
