/*
 * Wraps the generated SAML identity provider mapper to fill in the fields its mappings ignore.
 * Metadata is converted by the metadata utilities in each direction, and outgoing media also gets
 * a self URI. Each method first calls the delegate and then overwrites those fields on its result.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.SamlIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.utils.IdentityProviderMetadataUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public class SamlIdentityProviderDecorator implements SamlIdentityProviderMapper {

    /**
     * The qualifier selects the undecorated mapper bean, so the calls below reach the plain
     * mapping rather than this decorator.
     */
    @Autowired
    @Qualifier("delegate")
    private SamlIdentityProviderMapper delegate;

    @Override
    public SamlIdentityProviderMedia toSamlIdentityProviderMedia(
                    IdentityProvider identityProvider) {
        // identityProvider is dereferenced after this call for its metadata and id, so it must be
        // non-null.
        SamlIdentityProviderMedia samlIdentityProviderMedia =
                        delegate.toSamlIdentityProviderMedia(identityProvider);
        samlIdentityProviderMedia.setMetadata(
                        IdentityProviderMetadataUtils.transformIdpMetadataBo(identityProvider.getMetadata()));

        // Builds the resource path from the provider id, so id abc gives
        // /federation/identityproviders/abc. The cast restores the media type from the return type
        // of withSelfUri.
        return (SamlIdentityProviderMedia) samlIdentityProviderMedia.withSelfUri("/federation/identityproviders/" + identityProvider.getIdpId());
    }

    @Override
    public IdentityProvider fromSamlIdentityProviderMedia(
                    SamlIdentityProviderMedia samlIdentityProviderMedia) {
        IdentityProvider identityProviderItem =
                        delegate.fromSamlIdentityProviderMedia(samlIdentityProviderMedia);
        // The delegate mapping ignores metadata, so it is assigned only here.
        identityProviderItem.setMetadata(
                        IdentityProviderMetadataUtils.transformIdpMetadataTo(samlIdentityProviderMedia.getMetadata()));
        return identityProviderItem;
    }
}
