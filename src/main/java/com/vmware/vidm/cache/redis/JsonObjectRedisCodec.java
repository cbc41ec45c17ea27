package com.vmware.vidm.cache.redis;

import com.vmware.vidm.cache.CachedObject;
import com.vmware.vidm.cache.JsonObjectSerializer;

import io.lettuce.core.codec.RedisCodec;

import jakarta.annotation.Nullable;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Codec used for the dual encode of String keys and CachedObject values serialized to JSON
 * using {@link com.vmware.vidm.cache.JsonObjectSerializer}.
 */
public class JsonObjectRedisCodec implements RedisCodec<String, CachedObject> {

    protected Charset charset = StandardCharsets.UTF_8;
    protected JsonObjectSerializer<CachedObject> jsonObjectSerializer;

    public JsonObjectRedisCodec() {
        this(new JsonObjectSerializer<>());
    }

    protected JsonObjectRedisCodec(JsonObjectSerializer<CachedObject> jsonObjectSerializer) {
        this.jsonObjectSerializer = jsonObjectSerializer;
    }

    /**
     * Decodes the {@link ByteBuffer key} into a {@link String key}.
     *
     * @param bytes the key as {@link ByteBuffer}
     *
     * @return the decoded {@link String key}
     */
    @Override
    public String decodeKey(ByteBuffer bytes) {
        // Decoding reads from the buffer's position to its limit and leaves it consumed. Keys use
        // the charset field, which defaults to UTF-8 and must match the one used in encodeKey.
        return charset.decode(bytes).toString();
    }

    /**
     * Decodes the {@link ByteBuffer value} into a {@link CachedObject value}.
     *
     * @param bytes the value as {@link ByteBuffer}
     *
     * @return the decoded {@link CachedObject value}
     */
    @Nullable
    @Override
    public CachedObject decodeValue(ByteBuffer bytes) {
        // Only the remaining bytes are copied, so a buffer whose position is past zero decodes
        // correctly. Reading moves the position to the limit.
        byte[] array = new byte[bytes.remaining()];
        bytes.get(array);
        return jsonObjectSerializer.deserialize(array);
    }

    /**
     * Encodes the {@link String key} into a {@link ByteBuffer}.
     *
     * @param key the key to encode
     *
     * @return the encoded {@link ByteBuffer}
     */
    @Override
    public ByteBuffer encodeKey(String key) {
        return charset.encode(key);
    }

    /**
     * Encode the {@link CachedObject value} into a {@link ByteBuffer}.
     *
     * @param value the value to encode
     *
     * @return the encoded {@link ByteBuffer}
     */
    @Override
    public ByteBuffer encodeValue(CachedObject value) {
        // wrap does not copy the serialized array. The buffer starts at position 0 with its limit
        // at the array length.
        return ByteBuffer.wrap(jsonObjectSerializer.serialize(value));
    }
}
