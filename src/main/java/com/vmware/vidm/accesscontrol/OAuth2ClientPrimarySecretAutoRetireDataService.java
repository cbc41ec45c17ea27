/*
 * Asynchronous store for per-client primary secret auto-retire records, keyed by tenant id and
 * client id, with a query for records past a LocalDateTime cut-off.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2ClientPrimarySecretAutoRetire;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface OAuth2ClientPrimarySecretAutoRetireDataService {
    OAuth2ClientPrimarySecretAutoRetire anOAuth2ClientPrimarySecretAutoRetire();
    CompletableFuture<Optional<OAuth2ClientPrimarySecretAutoRetire>> findByTenantIdAndClientId(String tenantId,
            String clientId);
    CompletableFuture<Void> delete(OAuth2ClientPrimarySecretAutoRetire autoRetire);
    CompletableFuture<OAuth2ClientPrimarySecretAutoRetire> saveOAuth2ClientPrimarySecretAutoRetire(
            OAuth2ClientPrimarySecretAutoRetire autoRetire);
    /**
     * Returns a List of the records matched against the given cut-off time.
     */
    CompletableFuture<List<OAuth2ClientPrimarySecretAutoRetire>> getClientsWithExpiredSecrets(
            LocalDateTime retirementExpiryTime);
    /**
     * Deletes by the key pair, whereas delete takes the record itself.
     */
    CompletableFuture<Void> deleteOAuth2ClientPrimarySecretAutoRetire(String tenantId, String clientId);
}
