package com.vmware.vidm.federation.datastore;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderDetails;
import com.vmware.vidm.federation.datastore.model.IdentityProviderStatus;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Store of the identity providers' health status, one row per provider.
 */
public interface IdentityProviderStatusDataService {

    IdentityProviderStatus anIdentityProviderStatus();

    IdentityProvider anIdentityProvider();

    CompletableFuture<List<IdentityProviderDetails>> getAllByTenantId(String tenantId);

    CompletableFuture<IdentityProviderStatus> add(IdentityProviderStatus identityProviderStatus);

    CompletableFuture<IdentityProviderStatus> update(IdentityProviderStatus identityProviderStatus);

    /**
     * Empty when the provider has no status row.
     */
    CompletableFuture<Optional<IdentityProviderStatus>> get(IdentityProvider identityProvider);
}
