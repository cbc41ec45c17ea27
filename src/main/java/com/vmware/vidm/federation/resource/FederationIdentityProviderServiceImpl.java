/*
 * Adapts identity provider lookups to the IIdentityProviderService contract. It fetches a tenant's
 * identity providers from IdentityProviderService and wraps them, through the mapstruct mapper, in
 * an IdentityProviderListMedia that holds a count, the mapped items and a self link.
 */
package com.vmware.vidm.federation.resource;

import com.vmware.vidm.federation.IIdentityProviderService;
import com.vmware.vidm.federation.IdentityProviderListMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.mapper.mapstruct.IdentityProviderMapper;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class FederationIdentityProviderServiceImpl implements IIdentityProviderService {
    @Autowired
    private IdentityProviderMapper identityProviderMapper;
    @Autowired
    private IdentityProviderService identityProviderService;

    @Override
    public CompletableFuture<IdentityProviderListMedia> getIdentityProviderListMedia(String tenantId) {
        // The true and Boolean.TRUE arguments are fixed, so every call uses the same lookup
        // options. The self URI is built from the fixed /federation/identityproviders path, with
        // tenantId passed to build as a template value.
        return identityProviderService
                .getIdentityProviders(
                        tenantId, true,
                        Boolean.TRUE)
                .thenApply(
                        idps -> buildIdentityProviderListMedia(
                                UriBuilder.fromUri(
                                                "/federation/identityproviders")
                                        .build(tenantId), idps));
    }

    /**
     * totalCount is the size of the list passed in, so an empty list yields 0 and no items. The
     * list must be non-null because its size is read first.
     */
    public IdentityProviderListMedia buildIdentityProviderListMedia(URI selfUri,
            List<IdentityProvider> identityproviders) {
        return (IdentityProviderListMedia) new IdentityProviderListMedia().withTotalCount(identityproviders.size())
                .withItems(identityProviderMapper.toIdentityProvidersMedia(identityproviders)).withSelfUri(selfUri);
    }
}
