package com.vmware.vidm.accesscontrol;

import java.util.concurrent.CompletableFuture;

/**
 * Implementations complete asynchronously with the tenant's public key set as a string.
 */
public interface JwksService {

    /**
     * Returns the public JWKs for the given tenant.
     *
     * @param orgId Organization ID.
     * @return Public JWKs.
     */
    CompletableFuture<String> getJwks(String orgId);
}
