/*
 * Asynchronous store for encrypted client secrets, read by tenant id and client id.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2EncryptedClientSecret;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface OAuth2EncryptedClientSecretDataService {

    OAuth2EncryptedClientSecret anOAuth2EncryptedClientSecret();

    CompletableFuture<OAuth2EncryptedClientSecret> createOAuth2ClientSecret(OAuth2EncryptedClientSecret encryptedSecret);

    /**
     * The Optional result lets the update report that no stored secret matched.
     */
    CompletableFuture<Optional<OAuth2EncryptedClientSecret>> updateOAuth2ClientSecretIfPresent(OAuth2EncryptedClientSecret encryptedSecret);

    /**
     * Gives an empty Optional when the tenant and client id pair has no secret.
     */
    CompletableFuture<Optional<OAuth2EncryptedClientSecret>> getOAuth2ClientSecretByClientId(String tenantId, String clientId);

    CompletableFuture<Void> deleteOAuth2ClientSecretIfPresent(OAuth2EncryptedClientSecret encryptedSecret);
}
