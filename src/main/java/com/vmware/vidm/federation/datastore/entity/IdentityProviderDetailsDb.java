/*
 * A plain holder, not mapped as an entity, that pairs a provider's id, status and last successful
 * login with the provider itself, so callers can read them together through
 * IdentityProviderDetails. It is filled through the four-argument constructor or through its
 * setters.
 */
package com.vmware.vidm.federation.datastore.entity;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProviderDetails;
import com.vmware.vidm.federation.datastore.model.IdpStatus;

import java.time.LocalDateTime;

public class IdentityProviderDetailsDb implements IdentityProviderDetails {
    private Integer id;
    private IdpStatus idpStatus;
    private LocalDateTime lastSuccessfulLogin;
    private IdentityProviderDb identityProviderDb;

    public IdentityProviderDetailsDb() {
    }

    /**
     * All four values are stored as given, including nulls.
     */
    public IdentityProviderDetailsDb(Integer id, IdpStatus idpStatus, LocalDateTime lastSuccessfulLogin, IdentityProviderDb identityProviderDb) {
        this.id = id;
        this.idpStatus = idpStatus;
        this.lastSuccessfulLogin = lastSuccessfulLogin;
        this.identityProviderDb = identityProviderDb;
    }

    public Integer getId() {
        return this.id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public IdpStatus getIdpStatus() {
        return this.idpStatus;
    }

    public void setIdpStatus(IdpStatus idpStatus) {
        this.idpStatus = idpStatus;
    }

    public LocalDateTime getLastSuccessfulLogin() {
        return this.lastSuccessfulLogin;
    }

    public void setLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin) {
        this.lastSuccessfulLogin = lastSuccessfulLogin;
    }

    /**
     * Returned through the IdentityProvider interface even though the field holds the entity
     * class.
     */
    public IdentityProvider getIdentityProvider() {
        return this.identityProviderDb;
    }

    public void setIdentityProvider(IdentityProvider identityProvider) {
        // Accepts the interface but casts it: any implementation other than IdentityProviderDb
        // throws ClassCastException, and null is stored as null.
        this.identityProviderDb = (IdentityProviderDb) identityProvider;
    }
}
