package com.vmware.vidm.common.crypto.utils;

import static org.testng.Assert.assertFalse;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertTrue;

import org.testng.annotations.Test;

public class SaltedHashUtilTest {

    private static final int ITERATIONS = 10;

    private final SaltedHashUtil util = new SaltedHashUtil();

    @Test
    public void hashVerifiesForTheSameDataIdentifierAndTenant() {
        String hash = util.createSaltedHash("secret", "client-1", "acme", ITERATIONS);

        assertTrue(util.verifyDataWithHash("secret", hash, "client-1", "acme"));
        assertNotEquals(util.createSaltedHash("secret", "client-1", "acme", ITERATIONS), hash, "fresh salt each time");
    }

    @Test
    public void hashDoesNotVerifyForOtherDataIdentifierOrTenant() {
        String hash = util.createSaltedHash("secret", "client-1", "acme", ITERATIONS);

        assertFalse(util.verifyDataWithHash("Secret", hash, "client-1", "acme"));
        assertFalse(util.verifyDataWithHash("secret", hash, "client-2", "acme"));
        assertFalse(util.verifyDataWithHash("secret", hash, "client-1", "other"));
    }

    @Test
    public void missingOrMalformedStoredHashNeverVerifies() {
        assertFalse(util.verifyDataWithHash("secret", null, "client-1", "acme"));
        assertFalse(util.verifyDataWithHash("secret", "10:onlytwo", "client-1", "acme"));
        assertFalse(util.verifyDataWithHash("secret", "ten:c2FsdA==:aGFzaA==", "client-1", "acme"));
        assertFalse(util.verifyDataWithHash("secret", "0:c2FsdA==:aGFzaA==", "client-1", "acme"));
    }

    @Test
    public void noHashForNullDataOrNonPositiveIterations() {
        assertNull(util.createSaltedHash(null, "client-1", "acme", ITERATIONS));
        assertNull(util.createSaltedHash("secret", "client-1", "acme", 0));
    }
}
