/*
 * Spring component that derives an identity provider's IdpStatus from two checks made on
 * IdentityProviderStatusValidator.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpStatus;
import com.vmware.vidm.federation.idp.validation.IdentityProviderStatusValidator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Component
public class IdentityProviderStatusHelper {

    private final IdentityProviderStatusValidator identityProviderStatusValidator;

    @Autowired
    public IdentityProviderStatusHelper(@Lazy final IdentityProviderStatusValidator identityProviderStatusValidator) {
        this.identityProviderStatusValidator = identityProviderStatusValidator;
    }

    /**
     * The configuration check runs first, and the connection check is called only for a configured
     * provider, so NOT_CONFIGURED takes precedence over UNHEALTHY.
     */
    public IdpStatus getIdentityProviderStatus(IdentityProvider identityProvider) {
        boolean isConfigured = identityProviderStatusValidator.isConfigured(identityProvider);
        if (!isConfigured) {
            return IdpStatus.NOT_CONFIGURED;
        }
        return identityProviderStatusValidator.isConnectionHealthy(identityProvider) ?
                IdpStatus.HEALTHY :
                IdpStatus.UNHEALTHY;
    }

}
