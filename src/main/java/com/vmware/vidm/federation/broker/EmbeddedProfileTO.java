/*
 * Holds the embedded identity provider profile: the authentication URL and the attribute used as
 * the internal user identifier. authenticationUrl starts as /vidb/login, and no setter or with-
 * method in this class changes it. Only internalUserIdentifierAttribute can be assigned, through
 * its setter or the fluent withInternalUserIdentifierAttribute.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

public class EmbeddedProfileTO {

    private String authenticationUrl = "/vidb/login";
    private String internalUserIdentifierAttribute;

    /**
     * Both properties are marked patchable in the x-patching extension, yet this class provides no
     * setter for the URL.
     */
    @JsonProperty("authentication_url")
    @Schema(description = "Authentication url. ",
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true")
                            }
                    )
            }
    )

    public String getAuthenticationUrl() {
        return authenticationUrl;
    }

    /**
     * Exposed as internal_user_identifier_attribute, with no length or blank check declared on it
     * here.
     */
    @JsonProperty("internal_user_identifier_attribute")
    @Schema(description = "External Id.",
            example = "ExternalId",
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true")
                            }
                    )
            }
    )
    public String getInternalUserIdentifierAttribute() {
        return internalUserIdentifierAttribute;
    }

    public void setInternalUserIdentifierAttribute(String internalUserIdentifierAttribute) {
        this.internalUserIdentifierAttribute = internalUserIdentifierAttribute;
    }
    /**
     * Calls the setter and returns this same instance, so it can be chained from the no-argument
     * constructor.
     */
    public EmbeddedProfileTO withInternalUserIdentifierAttribute(
            String internalUserIdentifierAttribute) {
        setInternalUserIdentifierAttribute(internalUserIdentifierAttribute);
        return this;
    }

}
