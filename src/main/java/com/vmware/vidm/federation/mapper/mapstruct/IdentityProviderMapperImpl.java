/*
 * Primary IdentityProviderMapper bean that forwards the auth-type conversions and the list
 * conversion to the mapper qualified "delegate", while toIdentityProviderMedia is inherited from
 * IdentityProviderDecorator and so adds the self URI.
 */
package com.vmware.vidm.federation.mapper.mapstruct;

import com.vmware.vidm.federation.IdPAuthTypeTO;
import com.vmware.vidm.federation.IdentityProviderMedia;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

@Primary
@Component
public class IdentityProviderMapperImpl extends IdentityProviderDecorator implements IdentityProviderMapper {

    @Autowired
    @Qualifier("delegate")
    private IdentityProviderMapper delegate;

    /**
     * Single auth-type conversions get no decoration and pass through unchanged.
     */
    @Override
    public IdpAuthType fromIdPAuthTypeTO(IdPAuthTypeTO idPAuth) {
        return delegate.fromIdPAuthTypeTO(idPAuth);
    }

    @Override
    public List<IdpAuthType> fromIdPAuthTypeTOs(List<IdPAuthTypeTO> idPAuthList) {
        return delegate.fromIdPAuthTypeTOs(idPAuthList);
    }

    @Override
    public IdPAuthTypeTO fromIdpAuthType(IdpAuthType idpAuthType) {
        return delegate.fromIdpAuthType(idpAuthType);
    }

    @Override
    public List<IdPAuthTypeTO> fromIdpAuthTypes(List<IdpAuthType> idpAuthTypes) {
        return delegate.fromIdpAuthTypes(idpAuthTypes);
    }

    /**
     * The delegate builds each element with its own toIdentityProviderMedia, so items in this list
     * do not pass through IdentityProviderDecorator and get no self URI from it.
     */
    @Override
    public List<IdentityProviderMedia> toIdentityProvidersMedia(List<IdentityProvider> identityProviders) {
        return delegate.toIdentityProvidersMedia(identityProviders);
    }
}
