/*
 * Models the versioned status record of an identity provider. It links an integer id to its
 * IdentityProvider, an IdpStatus and the last successful login time. The fluent defaults call the
 * setters and return this for chaining.
 */
package com.vmware.vidm.federation.datastore.model;

import java.time.LocalDateTime;

public interface IdentityProviderStatus extends Versioned<IdentityProviderStatus> {

    Integer getId();

    void setId(Integer id);

    IdentityProvider getIdentityProvider();

    /**
     * The parameter name says "Db", but the type accepted is any IdentityProvider.
     */
    void setIdentityProvider(IdentityProvider identityProviderDb);

    IdpStatus getIdpStatus();

    void setIdpStatus(IdpStatus idpStatus);

    LocalDateTime getLastSuccessfulLogin();

    void setLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin);

    default IdentityProviderStatus withIdpStatus(IdpStatus idpStatus) {
        setIdpStatus(idpStatus);
        return this;
    }

    default IdentityProviderStatus withIdentityProvider(IdentityProvider identityProviderDb) {
        setIdentityProvider(identityProviderDb);
        return this;
    }

    default IdentityProviderStatus withLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin) {
        setLastSuccessfulLogin(lastSuccessfulLogin);
        return this;
    }

    /**
     * withId is declared last but chains like the others, so the call order in a chain does not
     * matter.
     */
    default IdentityProviderStatus withId(Integer id) {
        setId(id);
        return this;
    }

}
