/*
 * Describes one auth method attached to an identity provider: a UUID, a display name and the SAML
 * authentication context mapped to it. Jackson uses the no-argument constructor and the setters,
 * while callers may use the three-argument constructor or the chained with- methods. When
 * BrokerIdentityProviderMedia cascades validation into its auth_type_list, the name must be
 * non-blank and at most 100 characters, and the context must be non-blank and at most 250
 * characters.
 */
package com.vmware.vidm.federation.broker;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.util.UUID;

@Schema(description = "Auth method for identity provider")
@JsonIgnoreProperties(ignoreUnknown = true)
public final class IdPAuthTypeTO {

    private UUID authTypeUuid;
    private String authTypeName;
    private String samlAuthNContext;

    /**
     * The third argument, named context, is stored as samlAuthNContext; the arguments go in the
     * order uuid, name, context.
     */
    public IdPAuthTypeTO(final UUID authTypeUuid,
                         final String authTypeName,
                         final String context) {
        this.authTypeUuid = authTypeUuid;
        this.authTypeName = authTypeName;
        this.samlAuthNContext = context;

    }
    /**
     * Leaves all three fields null, so an instance built this way fails both NotBlank checks until
     * the name and context are set.
     */
    public IdPAuthTypeTO() {
    }
    /**
     * The schema marks id as read-only and not patchable; the schema text says a patch supplies it
     * to identify an existing auth method rather than to change it.
     */
    @JsonProperty("id")
    @Schema(description = "The unique identifier for the auth method",
            accessMode = Schema.AccessMode.READ_ONLY,
            example = "8edacc5b-ff9d-4f8d-8575-6a137619fc88",
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "false")
                            }
                    )
            }
    )
    public UUID getAuthTypeUuid() {
        return authTypeUuid;
    }

    public void setAuthTypeUuid(UUID authTypeUuid) {
        this.authTypeUuid = authTypeUuid;
    }

    /**
     * NotBlank rejects null, empty and whitespace-only names before FriendlyNameConstraint
     * enforces the 100-character limit, each reporting its own message key.
     */
    @JsonProperty("auth_method_name")
    @Schema(description = "The name of the auth method",
            accessMode = Schema.AccessMode.READ_WRITE,
            example = "example_auth_method_name",
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true"),
                                    @ExtensionProperty(name = "allow-empty", value = "false")
                            }
                    )
            }
    )
    @NotBlank(message = "authType.name.required")
    @FriendlyNameConstraint(max = 100, message = "authType.name.invalid")
    public String getAuthTypeName() {
        return authTypeName;
    }

    public void setAuthTypeName(String authTypeName) {
        this.authTypeName = authTypeName;
    }

    /**
     * NotBlank makes the context mandatory for every auth method, and SafeSingleLineTextConstraint
     * limits it to 250 characters with the key authType.samlAuthNContext.invalid.
     */
    @JsonProperty("saml_authn_context")
    @Schema(description = "The SAML authentication context mapped to this auth method.",
            accessMode = Schema.AccessMode.READ_WRITE,
            example = "urn:oasis:names:tc:SAML:2.0:ac:classes:unspecified",
            extensions = {
                    @Extension(
                            name = "x-patching",
                            properties = {
                                    @ExtensionProperty(name = "patchable", value = "true")
                            }
                    )
            }
    )
    @NotBlank(message = "authType.samlAuthNContext.required")
    @SafeSingleLineTextConstraint(max = 250, message = "authType.samlAuthNContext.invalid")
    public String getSamlAuthNContext() {
        return samlAuthNContext;
    }

    public void setSamlAuthNContext(String samlAuthNContext) {
        this.samlAuthNContext = samlAuthNContext;
    }

    /**
     * Each with- method calls its setter and returns this same instance, so chained calls build
     * one object.
     */
    public IdPAuthTypeTO withAuthTypeUuid(UUID authTypeUuid) {
        setAuthTypeUuid(authTypeUuid);
        return this;
    }

    public IdPAuthTypeTO withAuthTypeName(String authTypeName) {
        setAuthTypeName(authTypeName);
        return this;
    }

    public IdPAuthTypeTO withSamlAuthNContext(String samlAuthNContext) {
        setSamlAuthNContext(samlAuthNContext);
        return this;
    }

}
