/*
 * Describes one authentication method of an identity provider: its UUID, display name, optional
 * description and the SAML authentication context it maps to. The class is final and fully mutable
 * through setters, with an extra chainable withAuthTypeDescription because the three-argument
 * constructor has no description slot.
 */
package com.vmware.vidm.federation;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(description = "Identity Provider auth method reference")
@JsonIgnoreProperties(ignoreUnknown = true)
public final class IdPAuthTypeTO {
    private UUID authTypeUuid;
    private String authTypeName;
    private String authTypeDescription;
    private String samlAuthNContext;

    /**
     * The third argument becomes samlAuthNContext; the description stays null until set.
     */
    public IdPAuthTypeTO(final UUID authTypeUuid,
                         final String authTypeName,
                         final String context) {
        this.authTypeUuid = authTypeUuid;
        this.authTypeName = authTypeName;
        this.samlAuthNContext = context;
    }

    public IdPAuthTypeTO() {
    }

    @Schema(description = "Unique Id for auth type used to reference this auth type in rules",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getAuthTypeUuid() {
        return authTypeUuid;
    }

    public void setAuthTypeUuid(final UUID authTypeUuid) {
        this.authTypeUuid = authTypeUuid;
    }

    @Schema(description = "User friendly name of auth type",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getAuthTypeName() {
        return authTypeName;
    }

    public void setAuthTypeName(final String authTypeName) {
        this.authTypeName = authTypeName;
    }

    @Schema(description = "User friendly description of auth type")
    public String getAuthTypeDescription() {
        return authTypeDescription;
    }

    public void setAuthTypeDescription(final String authTypeDescription) {
        this.authTypeDescription = authTypeDescription;
    }

    /**
     * Same assignment as setAuthTypeDescription but returns this, e.g. new IdPAuthTypeTO(id, name,
     * ctx).withAuthTypeDescription(text).
     */
    public IdPAuthTypeTO withAuthTypeDescription(final String authTypeDescription) {
        this.authTypeDescription = authTypeDescription;
        return this;
    }

    @Schema(description = "SAML Authentication context mapped to this auth type",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public String getSamlAuthNContext() {
        return samlAuthNContext;
    }

    public void setSamlAuthNContext(final String samlAuthNContext) {
        this.samlAuthNContext = samlAuthNContext;
    }
}
