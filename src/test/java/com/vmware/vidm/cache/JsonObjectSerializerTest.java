package com.vmware.vidm.cache;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertSame;
import static org.testng.Assert.expectThrows;

import com.vmware.vidm.cache.redis.exception.EncodingException;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Optional;

import org.testng.annotations.Test;

public class JsonObjectSerializerTest {

    public static class Session extends CachedObject {
        public String user;
        public Optional<String> device = Optional.empty();
        public Instant expires;
    }

    private final JsonObjectSerializer<CachedObject> serializer = new JsonObjectSerializer<>();

    @Test
    public void readsBackTheStoredClassWithItsOptionalAndTimeFields() {
        Session session = new Session();
        session.user = "alice";
        session.device = Optional.of("laptop");
        session.expires = Instant.parse("2026-01-02T03:04:05.123Z");

        CachedObject read = serializer.deserialize(serializer.serialize(session));

        assertSame(read.getClass(), Session.class);
        assertEquals(((Session) read).user, "alice");
        assertEquals(((Session) read).device, Optional.of("laptop"));
        assertEquals(((Session) read).expires, session.expires);
    }

    @Test
    public void anEmptyOptionalReadsBackEmpty() {
        Session session = new Session();

        assertEquals(((Session) serializer.deserialize(serializer.serialize(session))).device, Optional.empty());
    }

    @Test
    public void noBytesGiveNullAndOtherJsonFails() {
        assertNull(serializer.deserialize(null));
        assertNull(serializer.deserialize(new byte[0]));
        expectThrows(EncodingException.class,
                () -> serializer.deserialize("{\"user\":\"alice\"}".getBytes(StandardCharsets.UTF_8)));
    }
}
