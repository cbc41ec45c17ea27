/*
 * Holds a mutable response view of one identity provider's status. It holds its status, last
 * successful login, id, name, type and set of domains. The constructor sets all six fields at
 * once, and the getters and setters expose each field without checks.
 */
package com.vmware.vidm.federation.datastore.model;

import java.time.LocalDateTime;
import java.util.Set;
import java.util.UUID;

public class IdentityProviderStatusResponse {
    private IdpStatus idpStatus;
    private LocalDateTime lastSuccessfulLogin;
    private UUID idpId;
    private String idpName;
    private IdpType idpType;
    private Set<String> domains;

    /**
     * Every argument is stored as given; nulls are accepted and no field is derived or validated.
     */
    public IdentityProviderStatusResponse(IdpStatus idpStatus, LocalDateTime lastSuccessfulLogin,
                                   UUID idpId, String idpName, IdpType idpType, Set<String> domains) {
        this.idpStatus = idpStatus;
        this.lastSuccessfulLogin = lastSuccessfulLogin;
        this.idpId = idpId;
        this.idpName = idpName;
        this.idpType = idpType;
        // The domains set is kept by reference, so later changes to the caller's set show through
        // getDomains.
        this.domains = domains;
    }

    public IdpStatus getIdpStatus() {
        return idpStatus;
    }

    public void setIdpStatus(IdpStatus idpStatus) {
        this.idpStatus = idpStatus;
    }

    public LocalDateTime getLastSuccessfulLogin() {
        return lastSuccessfulLogin;
    }

    public void setLastSuccessfulLogin(LocalDateTime lastSuccessfulLogin) {
        this.lastSuccessfulLogin = lastSuccessfulLogin;
    }

    public UUID getIdpId() {
        return idpId;
    }

    public void setIdpId(UUID idpId) {
        this.idpId = idpId;
    }

    public String getIdpName() {
        return idpName;
    }

    public void setIdpName(String idpName) {
        this.idpName = idpName;
    }

    public IdpType getIdpType() {
        return idpType;
    }

    public void setIdpType(IdpType idpType) {
        this.idpType = idpType;
    }

    public Set<String> getDomains() {
        return domains;
    }

    /**
     * Replacing the set here also drops any reference shared with the constructor argument.
     */
    public void setDomains(Set<String> domains) {
        this.domains = domains;
    }

}
