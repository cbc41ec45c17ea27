/*
 * Abstract base for the identity-provider mapper: toIdentityProviderMedia asks the "delegate"
 * mapper for the media object, then attaches a self URI built from the provider's idp id, leaving
 * other methods to subclasses.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

public abstract class IdentityProviderDecorator implements IdentityProviderMapper {
    @Autowired
    @Qualifier("delegate")
    private IdentityProviderMapper delegate;

    @Override
    public IdentityProviderMedia toIdentityProviderMedia(IdentityProvider identityProvider) {
        // Set unique selfUri for each resource
        IdentityProviderMedia idJson = delegate.toIdentityProviderMedia(identityProvider);
        // An idp id of abc gives "/federation/identityproviders/abc".
        return (IdentityProviderMedia) idJson.withSelfUri("/federation/identityproviders/" + identityProvider.getIdpId());
    }
}
