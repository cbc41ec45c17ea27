/*
 * Describes how an OIDC identity provider's ID-token claims map onto broker user attributes, and
 * which claim and attribute identify the user. All fields are plain settable values with fluent
 * with-methods. Unknown JSON keys are ignored when reading, and nothing in this class validates or
 * defaults the values.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;

@Schema( description = "Represents an Identity Provider OIDC profile. It must be present only if idp_type=OIDC." )
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcProfile {
    /**
     * Keys are broker attribute names and values are ID-token claim names. For example, {"email":
     * "user_email"} stores the user_email claim as email.
     */
    private Map<String, String> oidcUserAttributeMapping;
    private String openIdUserIdentifierAttribute;
    private String internalUserIdentifierAttribute;

    @Schema( description = "The mappings of the attribute names that are stored for users by Identity Broker " +
            "to the claims in the 3rd party Identity Provider ID token. " +
            "The keys are the Identity Broker attribute names and the values are the claims in the ID token.",
            example = "{ \"email\": \"user_email\" }")
    public Map<String, String> getOidcUserAttributeMapping() {
        return oidcUserAttributeMapping;
    }

    public void setOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
        this.oidcUserAttributeMapping = oidcUserAttributeMapping;
    }

    /**
     * The default of sub is only documented in the schema. The field itself stays null until it is
     * set.
     */
    @Schema( description = "The OIDC claim name that holds the user identifier used to loop up user",
            defaultValue = "sub", example = "sub" )
    public String getOpenIdUserIdentifierAttribute() {
        return openIdUserIdentifierAttribute;
    }

    public void setOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        this.openIdUserIdentifierAttribute = openIdUserIdentifierAttribute;
    }

    /**
     * Likewise, ExternalId is a documented default only, and no code here assigns it.
     */
    @Schema( description = "Name of user attribute used to look up user", defaultValue= "ExternalId", example = "ExternalId" )
    public String getInternalUserIdentifierAttribute() {
        return internalUserIdentifierAttribute;
    }

    public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
    }

    /**
     * Each with-method sets one field and returns this.
     */
    public OidcProfile withOidcUserAttributeMapping(Map<String, String> oidcUserAttributeMapping) {
        setOidcUserAttributeMapping(oidcUserAttributeMapping);
        return this;
    }

    public OidcProfile withOpenIdUserIdentifierAttribute(String openIdUserIdentifierAttribute) {
        setOpenIdUserIdentifierAttribute(openIdUserIdentifierAttribute);
        return this;
    }

    public OidcProfile withInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
        return this;
    }

}
