package com.vmware.vidm.token.signing;

import java.util.concurrent.CompletableFuture;

/**
 * A single-method interface, so it can be supplied as a lambda.
 */
@FunctionalInterface
public interface TokenSigningService {
    /**
     * Sign the content to be signed
     *
     * @param tenant tenant whose signing key is used
     * @param contentToBeSigned content to sign
     * @return signed content
     */
    CompletableFuture<String> signContent(final String tenant, final String contentToBeSigned);
}
