package com.vmware.vidm.common.vertx;

import io.vertx.ext.web.RoutingContext;

import java.security.SecureRandom;

import org.apache.commons.codec.binary.Hex;

/**
 * Generates a nonce
 */
public class NonceHandler extends AbstractRoutingContextHandler {
    public static final String UI_NONCE = "uiNonce";
    private static final SecureRandom random = new SecureRandom();

    @Override
    protected void doHandle(final RoutingContext routingContext) {
        // Every request gets a fresh nonce. Later handlers read it from the context under
        // UI_NONCE.
        final String nonce = generateNonce();
        log.trace("Nonce generated for UI page: {}", nonce);
        routingContext.put(UI_NONCE, nonce);
        // Continue with the next handler in the chain
        routingContext.next();
    }

    /**
     * Generates a 32 digit hex representation of a nonce
     */
    public static String generateNonce() {
        // 16 random bytes, each encoded as two hex chars, gives the 32-char string. One
        // SecureRandom is shared across threads.
        final byte[] hexDigits = new byte[16];
        random.nextBytes(hexDigits);
        return new String(Hex.encodeHex(hexDigits));
    }
}
