package com.vmware.vidm.federation;

import java.util.concurrent.CompletableFuture;

/**
 * Has no tenant parameter, unlike the federation service beside it.
 */
public interface IIdentityProviderService {

    /**
     * Get the identity providers of the given type
     *
     * @param type - identity provider type
     * @return list of identity providers
     */
    CompletableFuture<IdentityProviderListMedia> getIdentityProviderListMedia(String type);
}
