/*
 * Holds the auth type name and IdP type name for audit records, with getters and no setters.
 * authTypeName is marked @NotNull for bean validation, while idpTypeName may be null.
 */
package com.vmware.vidm.federation.audit;

import jakarta.validation.constraints.NotNull;

public class AuthMethodAuditParams {
    @NotNull
    private String authTypeName;
    private String idpTypeName;

    public AuthMethodAuditParams(String authTypeName, String idpTypeName) {
        this.authTypeName = authTypeName;
        this.idpTypeName = idpTypeName;
    }

    public String getAuthTypeName() {
        return authTypeName;
    }

    public String getIdpTypeName() {
        return idpTypeName;
    }
}
