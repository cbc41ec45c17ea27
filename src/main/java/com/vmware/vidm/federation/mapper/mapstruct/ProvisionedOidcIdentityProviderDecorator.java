/*
 * Wraps the generated provisioned-OIDC mapper in both directions. It first lets the "delegate"
 * bean map the plain fields, then converts the metadata with IdentityProviderMetadataUtils.
 * Outbound, it also stamps a self URI built from the provider's id. The interface ignores metadata
 * and selfUri, which is why they are set here.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.ProvisionedOidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.utils.IdentityProviderMetadataUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

// Adds metadata and the self URI on top of the generated mapping
public class ProvisionedOidcIdentityProviderDecorator implements ProvisionedOidcIdentityProviderMapper {

    @Autowired
    @Qualifier("delegate")
    private ProvisionedOidcIdentityProviderMapper delegate;

    @Override
    public ProvisionedOidcIdentityProviderMedia toProvisionedOidcIdentityProviderMedia(
            IdentityProvider identityProvider) {
        // identityProvider is dereferenced below for metadata and id, so callers must pass a
        // non-null provider.
        ProvisionedOidcIdentityProviderMedia provisionedOidcIdentityProviderMedia = delegate
                .toProvisionedOidcIdentityProviderMedia(identityProvider);
        provisionedOidcIdentityProviderMedia.setMetadata(
                IdentityProviderMetadataUtils.transformIdpMetadataBo(identityProvider.getMetadata()));
        // For idpId "abc" the self URI becomes "/federation/identityproviders/abc". The value
        // withSelfUri returns is cast back to the media type.
        return (ProvisionedOidcIdentityProviderMedia) (Object) provisionedOidcIdentityProviderMedia
                .withSelfUri("/federation/identityproviders/" + identityProvider.getIdpId());
    }

    @Override
    public IdentityProvider fromProvisionedOidcIdentityProviderMedia(
            ProvisionedOidcIdentityProviderMedia provisionedOidcIdentityProviderMedia) {
        // Metadata goes through transformIdpMetadataTo, the counterpart of the Bo conversion used
        // outbound.
        IdentityProvider identityProvider = delegate.fromProvisionedOidcIdentityProviderMedia(provisionedOidcIdentityProviderMedia);
        identityProvider.setMetadata(
                IdentityProviderMetadataUtils.transformIdpMetadataTo(provisionedOidcIdentityProviderMedia.getMetadata()));
        return identityProvider;
    }
}
