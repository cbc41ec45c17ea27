/*
 * Declares signing key operations: per-tenant rotation with optional deletion of the old key,
 * revocation of a tenant key by id, and a policy-driven rotation.
 */
package com.vmware.vidm.accesscontrol;

import java.util.concurrent.CompletableFuture;

public interface SigningKeyService {
    CompletableFuture<Void> rotateSigningKey(String tenantId);
    CompletableFuture<Void> rotateSigningKey(String tenantId, boolean deleteOldKey);
    CompletableFuture<Void> revokeSigningKey(String tenantId, String keyId);
    void rotateSigningKeysUsingPolicy();
}
