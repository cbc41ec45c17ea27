/*
 * Base type for the authentication payloads inside a provisioning connection. Each subclass passes
 * its fixed AuthenticationType to the protected constructor. The getter exposes that type to Java
 * code, but @JsonIgnore keeps it out of the JSON; there the "type" discriminator on
 * ProvisioningConnectionTO names the subclass.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class AbstractAuthenticationDetailsTO {

    private AuthenticationType authenticationType;

    /**
     * Protected, so only subclasses set the type; nothing here changes it afterwards.
     */
    protected AbstractAuthenticationDetailsTO(AuthenticationType authenticationType) {
        this.authenticationType = authenticationType;
    }

    @Schema(
            name = "type",
            description = "Type of authentication used when invoking provisioning APIs on target system",
            requiredMode = Schema.RequiredMode.REQUIRED,
            example = "token",
            allowableValues = {"authorization_token", "oauth2_client_credentials"})
    @JsonIgnore
    public AuthenticationType getAuthenticationType() {
        return authenticationType;
    }

}
