/*
 * Asynchronous contract for managing identity providers through the broker; every operation
 * returns a CompletableFuture, so callers chain on completion.
 */
package com.vmware.vidm.federation.broker;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatusResponse;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
* It defines an interface for creating, retrieving, deleting and updating an identity providers.
*/
public interface BrokerIdentityProvidersService {
  /**
   * No tenant argument is taken here, unlike get and delete.
   */
  CompletableFuture<BrokerIdentityProvider> createIdentityProvider(
      IdentityProvider identityProvider);

  CompletableFuture<BrokerIdentityProvider> getIdentityProvider(String tenantId,
      UUID identityProviderId);

  CompletableFuture<Void> deleteIdentityProvider(String tenantId, UUID identityProviderId);

  CompletableFuture<BrokerIdentityProvider> patchIdentityProvider(
      IdentityProvider identityProvider);

  /**
   * The result is a list of datastore IdentityProviderStatusResponse objects, not the
   * BrokerIdentityProviderStatus records defined in this package.
   */
  CompletableFuture<List<IdentityProviderStatusResponse>> getIdentityProvidersStatus(String tenantId);
}
