/*
 * Asynchronous store for inherited-client records, created from and looked up by a parent tenant
 * id and client id pair.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.LegacyUserIdentifierInheritedClient;

import jakarta.annotation.Nonnull;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

@Nonnull
public interface LegacyUserIdentifierInheritedClientDataService {
    LegacyUserIdentifierInheritedClient aLegacyUserIdentifierInheritedClient();

    /**
     * Takes the record fields as plain strings, and the future yields the created record.
     */
    CompletableFuture<LegacyUserIdentifierInheritedClient> createLegacyUserInheritedClient(String parentTenantId,
            String clientId, String namedUser);

    CompletableFuture<Optional<LegacyUserIdentifierInheritedClient>> getLegacyUserIdentifierInheritedClientByClientId(String parentTenantId, String clientId);
}
