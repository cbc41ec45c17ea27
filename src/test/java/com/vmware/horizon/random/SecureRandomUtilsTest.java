package com.vmware.horizon.random;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNotEquals;
import static org.testng.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.testng.annotations.Test;

public class SecureRandomUtilsTest {

    @Test
    public void tokenHasTheRequestedLengthOfLettersAndDigitsOnly() {
        assertEquals(SecureRandomUtils.generateSecurityToken(0), "");
        for (int length : new int[] {1, 16, 32, 200}) {
            String token = SecureRandomUtils.generateSecurityToken(length);
            assertEquals(token.length(), length);
            assertTrue(token.matches("[A-Za-z0-9]*"), token);
        }
    }

    @Test
    public void tokensDifferAndUseTheWholeAlphabet() {
        Set<String> tokens = new HashSet<>();
        Set<Character> seen = new HashSet<>();
        for (int i = 0; i < 200; i++) {
            String token = SecureRandomUtils.generateSecurityToken(32);
            tokens.add(token);
            token.chars().forEach(c -> seen.add((char) c));
        }
        assertEquals(tokens.size(), 200);
        assertEquals(seen.size(), 62, "26 upper-case, 26 lower-case letters and 10 digits");
    }

    @Test
    public void secureRandomInstancesAreIndependentGenerators() {
        byte[] a = new byte[32];
        byte[] b = new byte[32];
        SecureRandomUtils.getSecureRandomInstance().nextBytes(a);
        SecureRandomUtils.getSecureRandomInstance().nextBytes(b);
        assertNotEquals(a, b);
    }
}
