/*
 * Summarizes one authentication method as an id, a name, an owner and an enabled flag. For
 * internally managed entries the id and name describe the auth type; for third-party entries they
 * describe the auth method. Jackson ignores unknown input properties.
 */
package com.vmware.vidm.amms;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.UUID;

@Schema(name = "AuthenticationMethodsSummary", description = "Media type of authentication methods summary.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationMethodsSummaryTO {

    @Schema(description = "auth type uuid for internal or auth method uuid for third party", required = true)
    private UUID uuid;

    @Schema(description = "Unique name of the auth type for internal or auth method for third party", required = true, example = "\"LocalPassword\"")
    private String name;

    /**
     * allowableValues lists INTERNAL and THIRDPARTY only in the schema; the field is a plain
     * String and nothing here rejects other values.
     */
    @Schema(description = "Owner is Internal if managed by Access, ThirdParty for third party", required = true, allowableValues = {
            "INTERNAL", "THIRDPARTY" }, example = "\"INTERNAL\"")
    private String owner;

    /**
     * Boxed Boolean, so unlike a primitive it stays null when never set.
     */
    @Schema(description = "Set to true if auth method is enabled and has an active IDP associated", required = true)
    private Boolean enabled;

    public AuthenticationMethodsSummaryTO() {
    }

    public AuthenticationMethodsSummaryTO(UUID uuid, String name, String owner, Boolean enabled) {
        this.uuid = uuid;
        this.name = name;
        this.owner = owner;
        this.enabled = enabled;
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

}
