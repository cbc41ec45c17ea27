/*
 * Wraps the "delegate" mapper to add what its declared mappings skip. The delegate copies the
 * plain fields first; each method then converts metadata through IdentityProviderMetadataUtils,
 * and the outward direction also sets a self link built from the provider id.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.OidcIdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.utils.IdentityProviderMetadataUtils;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class OidcIdentityProviderDecorator implements OidcIdentityProviderMapper
{

    @Autowired
    @Qualifier("delegate")
    private OidcIdentityProviderMapper delegate;

    @Override
    public OidcIdentityProviderMedia toOidcIdentityProviderMedia(IdentityProvider identityProvider)
    {
        OidcIdentityProviderMedia oidcIdentityProviderMedia = delegate.toOidcIdentityProviderMedia(identityProvider);
        oidcIdentityProviderMedia.setMetadata(IdentityProviderMetadataUtils.transformIdpMetadataBo(identityProvider.getMetadata()));
        // For an idpId of X this yields "/federation/identityproviders/X"; a null id would appear
        // as the text null in the path.
        String selfUri = "/federation/identityproviders/" + identityProvider.getIdpId();
        return (OidcIdentityProviderMedia) oidcIdentityProviderMedia.withSelfUri(selfUri);
    }

    @Override
    public IdentityProvider fromOidcIdentityProviderMedia(final OidcIdentityProviderMedia oidcIdentityProviderMedia)
    {
        IdentityProvider identityProvider = delegate.fromOidcIdentityProviderMedia(oidcIdentityProviderMedia);
        // Needed because the delegate's mapping ignores metadata; the converted value replaces
        // whatever the delegate left in that field.
        identityProvider.setMetadata(IdentityProviderMetadataUtils.transformIdpMetadataTo(oidcIdentityProviderMedia.getMetadata()));
        return identityProvider;
    }
}
