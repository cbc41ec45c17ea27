/*
 * Models the details of an identity provider: a numeric id, an IdpStatus, a last successful login
 * time and the related IdentityProvider. The fluent defaults delegate to the setters and return
 * this for chaining.
 */
package com.vmware.vidm.federation.datastore.model;

import java.time.LocalDateTime;

/**
 * Unlike IdentityProviderStatus, this interface does not extend Versioned, although it carries the
 * same status fields.
 */
public interface IdentityProviderDetails {

    Integer getId();

    void setId(Integer id);

    IdpStatus getIdpStatus();

    void setIdpStatus(IdpStatus idpStatus);

    LocalDateTime getLastSuccessfulLogin();

    void setLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin);

    IdentityProvider getIdentityProvider();

    void setIdentityProvider(IdentityProvider identityProvider);

    /**
     * Each with* default mutates the receiver through its setter and returns that same object, not
     * a copy.
     */
    default IdentityProviderDetails withId(Integer id) {
        setId(id);
        return this;
    }

    default IdentityProviderDetails withIdpStatus(IdpStatus idpStatus) {
        setIdpStatus(idpStatus);
        return this;
    }

    default IdentityProviderDetails withLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin) {
        setLastSuccessfulLogin(lastSuccessfulLogin);
        return this;
    }

    default IdentityProviderDetails withIdentityProvider(IdentityProvider identityProvider) {
        setIdentityProvider(identityProvider);
        return this;
    }

}
