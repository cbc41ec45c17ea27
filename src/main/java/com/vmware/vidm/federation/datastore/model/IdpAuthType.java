/*
 * Describes one authentication type of an identity provider for JSON: a UUID, a name, an optional
 * description and a SAML AuthN context. Jackson maps the getters to the short property names ati,
 * atn, atd and sac. The fluent with* methods set a field and return this for chaining.
 */
package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import javax.annotation.Nullable;

/**
 * Jackson skips JSON properties with no matching field here instead of failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdpAuthType {

    private UUID authTypeUuid;

    private String authTypeName;

    private String authTypeDescription;

    private String samlAuthNContext;

    /**
     * Jackson needs this no-argument constructor to create an instance before it calls the
     * setters.
     */
    public IdpAuthType() {
    }

    /**
     * This constructor leaves authTypeDescription null; set it afterwards with
     * withAuthTypeDescription if needed.
     */
    public IdpAuthType(UUID authTypeUuid, final String name, final String samlAuthNContext) {
        this.authTypeUuid = authTypeUuid;
        this.authTypeName = name;
        this.samlAuthNContext = samlAuthNContext;
    }

    /**
     * Jackson links the setter to the same logical property, so JSON input under "ati" fills
     * authTypeUuid as well as being written from it.
     */
    @JsonProperty("ati")
    public UUID getAuthTypeUuid() {
        return authTypeUuid;
    }

    public void setAuthTypeUuid(UUID authTypeUuid) {
        this.authTypeUuid = authTypeUuid;
    }

    @JsonProperty("atn")
    public String getAuthTypeName() {
        return authTypeName;
    }

    public void setAuthTypeName(String authTypeName) {
        this.authTypeName = authTypeName;
    }

    /**
     * The description may be null, both from the three-argument constructor and when "atd" is
     * absent from the JSON.
     */
    @JsonProperty("atd")
    @Nullable
    public String getAuthTypeDescription() {
        return authTypeDescription;
    }

    public void setAuthTypeDescription(String authTypeDescription) {
        this.authTypeDescription = authTypeDescription;
    }

    @JsonProperty("sac")
    public String getSamlAuthNContext() {
        return samlAuthNContext;
    }

    public void setSamlAuthNContext(String samlAuthNContext) {
        this.samlAuthNContext = samlAuthNContext;
    }

    public IdpAuthType withAuthTypeUuid(UUID authTypeUuid) {
        setAuthTypeUuid(authTypeUuid);
        return this;
    }

    public IdpAuthType withAuthTypeName(String authTypeName) {
        setAuthTypeName(authTypeName);
        return this;
    }

    /**
     * A null description is allowed here and simply clears the field.
     */
    public IdpAuthType withAuthTypeDescription(@Nullable String authTypeDescription) {
        setAuthTypeDescription(authTypeDescription);
        return this;
    }

    public IdpAuthType withSamlAuthNContext(String samlAuthNContext) {
        setSamlAuthNContext(samlAuthNContext);
        return this;
    }
}
