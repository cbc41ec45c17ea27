package com.vmware.vidm.federation.idp;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Implementations may drop IdPs, so the returned list can be shorter than the input, and positions
 * need not line up with it.
 */
public interface Ws1SupportConfigurationService {
    /**
     * Method will fetch WS1 Support configuration and populate IdP configuration url in the provided WS1 Support Identity Providers.
     * If fetching of the WS1 support configuration fails,
     * the whole identity provider will not be included in the returned results.
     *
     * @param identityProviders the IdPs for which the well-known configuration will be refetched.
     *
     * @return CompletableFuture with populated IdPs.
     */
    CompletableFuture<List<IdentityProvider>> populateWs1SupportIdentityProvidersDetails(List<IdentityProvider> identityProviders);
}
