package com.vmware.vidm.common.auth.token;

import com.vmware.vidm.common.auth.AuthTokenKey;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Describes the interface that must be implemented by any class
 * that is intended to be used as a callback for
 * AuthTokenServerGateway to talk to external service to get
 * the token public key.
 */
@FunctionalInterface
public interface AuthTokenPublicKeyService {
    /**
     * The gateway treats an empty Optional the same as a failed call: the tenant has no usable
     * key.
     */
    CompletableFuture<Optional<AuthTokenKey>> getPublicKey(final String tenantId);
}
