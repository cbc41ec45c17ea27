package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2AuthorizationCode;

import jakarta.annotation.Nonnull;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface OAuth2AuthorizationCodeDataService {

    OAuth2AuthorizationCode anOAuth2AuthorizationCode();

    CompletableFuture<OAuth2AuthorizationCode> createAuthorizationCode(OAuth2AuthorizationCode authorizationCode);

    /**
     * The code is looked up by tenantId together with its UUID, so the same UUID under another
     * tenantId will not match.
     */
    CompletableFuture<OAuth2AuthorizationCode> getAuthorizationCodeByUUID(String tenantId, UUID uuid);

    /**
     * Deletes the given code by its id. The future fails with not found when the code was already
     * deleted, so only one caller consumes a code.
     */
    CompletableFuture<Void> deleteAuthorizationCode(OAuth2AuthorizationCode authorizationCode);
}
