/*
 * Describes how to reach a target system: an https base URI plus a polymorphic authentication
 * object. On read, Jackson uses the "type" property inside the authentication JSON to build either
 * AuthorizationTokenTO ("authorization_token") or OAuth2ClientCredentialsTO
 * ("oauth2_client_credentials"). @Valid then cascades validation into that instance. The type
 * parameter C lets Java code hold one specific subclass, while the getter widens it to the base
 * type.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vidm.common.validations.HttpUrlConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;

/**
 * Provisioning Adapter Connection Details
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(name = "ProvisioningConnection", description = "Details on how to connect and authenticate to target system")
public class ProvisioningConnectionTO<C extends AbstractAuthenticationDetailsTO> {

    private String baseUri;

    private C authenticationDetails;
    /**
     * Passed as the flag attribute of the HttpUrlConstraint on baseUri. It is public so that other
     * code can refer to the same key.
     */
    public static final String OUTBOUND_PROVISIONING_HTTP_URL_CONSTRAINT_DISABLED = "outboundProvisioningHttpUrlConstraintDisabled";

    public ProvisioningConnectionTO() {
    }

    /**
     * Stores both values as given; neither is checked until Bean Validation runs.
     */
    public ProvisioningConnectionTO(String baseUri, C authenticationDetails) {
        this.baseUri = baseUri;
        this.authenticationDetails = authenticationDetails;
    }

    @Schema(description = "Base https URL for target system where provisioning APIs are hosted", requiredMode = Schema.RequiredMode.REQUIRED, maxLength = 512, example = "https://myhost.mydomain.com/SCIM/v2")
    @HttpUrlConstraint(
            max = 512,
            flag = OUTBOUND_PROVISIONING_HTTP_URL_CONSTRAINT_DISABLED,
            allowHttpsOnly = true,
            message = "provisioning.config.conn.baseuri.invalid.format")
    @NotBlank(message = "provisioning.config.conn.baseuri.required")
    public String getBaseUri() {
        return baseUri;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    /**
     * With Id.NAME and property "type", the JSON
     * {"type":"oauth2_client_credentials","clientId":"x"} becomes an OAuth2ClientCredentialsTO,
     * and writing it out emits the same type name. No defaultImpl is given, so Jackson rejects a
     * missing or unlisted type name.
     */
    @JsonTypeInfo(
            use = JsonTypeInfo.Id.NAME,
            property = "type")
    @JsonSubTypes({
            @JsonSubTypes.Type(value = AuthorizationTokenTO.class, name = "authorization_token"),
            @JsonSubTypes.Type(value = OAuth2ClientCredentialsTO.class, name = "oauth2_client_credentials")
    })
    @Schema(
            description = "Authentication details. Depends on the type of authentication used",
            oneOf = {
                    AuthorizationTokenTO.class,
                    OAuth2ClientCredentialsTO.class
            }
    )
    @Valid
    public AbstractAuthenticationDetailsTO getAuthenticationDetails() {
        return authenticationDetails;
    }

    /**
     * Takes C, while the getter returns the base type. The typed view of the stored value exists
     * only through the generic parameter.
     */
    public void setAuthenticationDetails(C authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
    }

    public ProvisioningConnectionTO<C> withBaseUri(String baseUri) {
        setBaseUri(baseUri);
        return this;
    }

    /**
     * Returns the raw ProvisioningConnectionTO rather than ProvisioningConnectionTO<C>, so
     * chaining after it drops the type argument.
     */
    public ProvisioningConnectionTO withAuthenticationDetails(final C authenticationDetails) {
        this.authenticationDetails = authenticationDetails;
        return this;
    }
}
