/*
 * Describes the embedded identity provider profile for JSON. It holds an authentication URL and an
 * internal user identifier attribute, serialized as "au" and "iui". The URL starts with a default
 * value, and the fluent with* methods set a field and return this.
 */
package com.vmware.vidm.federation.datastore.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Unknown JSON properties are ignored rather than rejected when deserializing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IdpEmbeddedProfile {

    /**
     * Through the implicit no-argument constructor, JSON without "au" keeps "/vidb/login". Writing
     * null through the setter replaces that default.
     */
    private String authenticationUrl = "/vidb/login";
    /**
     * No default is set, so this stays null unless "iui" is present or the setter is called.
     */
    private String internalUserIdentifierAttribute;

    @JsonProperty("iui")
    public String getInternalUserIdentifierAttribute() {
        return internalUserIdentifierAttribute;
    }

    public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
    }

    @JsonProperty("au")
    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    public void setAuthenticationUrl(String authenticationUrl) {
        this.authenticationUrl = authenticationUrl;
    }

    public IdpEmbeddedProfile withInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
        return this;
    }

    public IdpEmbeddedProfile withAuthenticationUrl(String authenticationUrl) {
        setAuthenticationUrl(authenticationUrl);
        return this;
    }

}
