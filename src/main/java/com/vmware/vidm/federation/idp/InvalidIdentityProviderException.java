/*
 * Represents problems found in an identity provider definition as keyed entries that can carry
 * parameters. Each with* method wraps one key constant in a FormattableImpl, sometimes with one
 * named parameter, and passes it to the inherited withFormatable. It then casts the result back to
 * this type, so further with* calls can follow in the same expression. Only withAuthMethod,
 * withUnknownIdpType and withRestrictedName add a parameter; every other method attaches a bare
 * key.
 */
package com.vmware.vidm.federation.idp;

import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

public class InvalidIdentityProviderException extends MultiFormattableRuntimeException {

    /**
     * Key values are dotted strings that do not always match their constant names;
     * KEY_MISSING_SAML_METADATA_ID_AND_SAML_METADATA_URL holds
     * "missing.samlmetadata.and.samlmetadataurl", so trace a key by its value.
     */
    public static final String KEY_AUTH_METHOD_ALREADY_EXISTS = "auth.method.already.exists";
    public static final String KEY_MISSING_SAML_METADATA_ID_AND_SAML_METADATA_URL = "missing.samlmetadata.and.samlmetadataurl";
    /**
     * Parameter name under which withAuthMethod stores its argument next to
     * KEY_AUTH_METHOD_ALREADY_EXISTS.
     */
    public static final String PARAM_AUTH_METHOD = "authMethod";
    public static final String KEY_MISSING_SAML_PROFILE = "missing.samlprofile";
    public static final String KEY_MISSING_OIDC_PROFILE = "missing.oidcprofile";
    public static final String KEY_MISSING_EMBEDDED_PROFILE= "missing.embeddedprofile";
    public static final String KEY_EMBEDDED_IDP_FOR_TENANT_EXISTS= "embeddedidp.fortenant.exists";

    public static final String KEY_MISSING_OIDC_CONFIGURATION = "missing.oidc.configuration";
    public static final String KEY_MISSING_SAML_NAME_ID_AND_SAML_IDENTITY_USER_ATTRIBUTE_MAPPING = "missing.samlNameIdUserAttributeMapping.and.samlIdentityUserAttributeMapping";
    /**
     * This constant and the three after it lack the KEY_ prefix, but the with* methods use them in
     * the same way.
     */
    public static final String IDP_PROVISIONED_OIDC_EXTERNAL_ORG_IDENTIFIER_REQUIRED = "idp.provisioned.oidc.external.org.identifier.required";
    public static final String JIT_ENABLED_OIDC_IDP_MISSING_USER_ATTRIBUTE_MAPPING = "idp.oidc.missing.oidcUserAttributeMapping";
    public static final String JIT_ENABLED_OIDC_IDP_INVALID_USER_ATTRIBUTE_MAPPING = "idp.oidc.invalid.oidcUserAttributeMapping";
    public static final String OIDC_IDP_CLIENT_SECRET_REQUIRED = "idp.oidc.clientSecret.required";

    /**
     * Keys for auth type entries, each attached by its own method that takes no argument.
     */
    public static final String KEY_MISSING_AUTH_TYPE_UUID = "authType.uuid.required";
    public static final String KEY_MISSING_AUTH_TYPE_NAME = "authType.name.required";
    public static final String KEY_MISSING_AUTH_TYPE_SAML_AUTHN_CONTEXT = "authType.samlAuthNContext.required";

    public static final String KEY_MISSING_DIRECTORY_UUID = "broker.directory.uuid.required";
    public static final String KEY_UNKNOWN_IDP_TYPE = "broker.idp.unknown.type";
    /**
     * Parameter name paired with KEY_UNKNOWN_IDP_TYPE in withUnknownIdpType.
     */
    public static final String PARAM_IDP_TYPE = "idpType";
    public static final String KEY_PATCH_IDP_TYPE_NOT_SUPPORTED = "broker.idp.type.patch.not.supported";
    public static final String KEY_MISSING_IDP_TYPE = "idp.type.required";
    public static final String KEY_INVALID_PEM_CERTIFICATE = "idp.pem.certificate.invalid";
    public static final String KEY_PEM_CERTIFICATE_CHAINS_MAX_EXCEEDED = "idp.pem.certificate.chains.max.exceeded";
    public static final String KEY_PEM_CERTIFICATES_IN_CHAIN_MAX_EXCEEDED = "idp.pem.certificates.in.chain.max.count.exceeded";
    public static final String KEY_IDP_NAME_RESTRICTED = "idp.name.restricted";

    /**
     * The two embedded-provider token keys are attached by
     * withMissingTokenForEmbeddedIdentityProvider and
     * withInsufficientTokenPermissionsForEmbeddedIdentityProvider.
     */
    public static final String KEY_EMBEDDED_IDENTITY_PROVIDER_MISSING_TOKEN =
            "broker.embedded.idp.missing.token";
    public static final String KEY_EMBEDDED_IDENTITY_PROVIDER_TOKEN_INSUFFICIENT_PERMISSIONS =
            "broker.embedded.idp.token.insufficient.permissions";

    public static final String KEY_MISSING_SAML_PROFILE_GROUP_ATTRIBUTE_NAME_JIT = "idp.saml.group.attribute.name.required";
    public static final String KEY_MISSING_OIDC_PROFILE_USERS_GROUP_ATTRIBUTE_NAME_MAPPING_JIT = "idp.oidc.users.group.attribute.name.mapping.required";

    public static final String KEY_MISSING_OIDC_OPEN_ID_USER_IDENTIFIER_ATTRIBUTE = "missing.oidc.id.open.user.identifier.attribute";
    public static final String KEY_MISSING_INTERNAL_USER_IDENTIFIER_ATTRIBUTE = "missing.internal.user.identifier.attribute";

    /**
     * Parameter name paired with KEY_IDP_NAME_RESTRICTED in withRestrictedName.
     */
    public static final String PARAM_IDP_NAME = "idpName";

    /**
     * Attaches KEY_AUTH_METHOD_ALREADY_EXISTS and stores the given value under "authMethod", so
     * the entry can name the clashing method.
     */
    public InvalidIdentityProviderException withAuthMethod(String authMethod) {
        return (InvalidIdentityProviderException) withFormatable(
                new FormattableImpl(KEY_AUTH_METHOD_ALREADY_EXISTS).addParameter(PARAM_AUTH_METHOD, authMethod)
        );
    }

    /**
     * The method name omits "missing", but the key attached is KEY_MISSING_SAML_PROFILE;
     * withOidcProfile and withEmbeddedProfile follow the same pattern.
     */
    public InvalidIdentityProviderException withSamlProfile() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_SAML_PROFILE));
    }

    public InvalidIdentityProviderException withSamlMetadataAndSamlMetadataUrl() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_SAML_METADATA_ID_AND_SAML_METADATA_URL));
    }

    /**
     * One key covers both mappings, named in the reverse order of the key text.
     */
    public InvalidIdentityProviderException withMissingSamlIdentityUserAndSamlNameIdUserAttributeMapping() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_SAML_NAME_ID_AND_SAML_IDENTITY_USER_ATTRIBUTE_MAPPING));
    }

    public InvalidIdentityProviderException withOidcProfile() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_OIDC_PROFILE));
    }

    public InvalidIdentityProviderException withEmbeddedProfile() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_EMBEDDED_PROFILE));
    }

    /**
     * Attaches KEY_EMBEDDED_IDP_FOR_TENANT_EXISTS, which takes no parameter, so the entry does not
     * say which tenant is meant.
     */
    public InvalidIdentityProviderException withExistEmbeddedIdpByTenant() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_EMBEDDED_IDP_FOR_TENANT_EXISTS));
    }

    public InvalidIdentityProviderException withMissingOidcConfiguration() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_OIDC_CONFIGURATION));
    }

    /**
     * The key text names an external org identifier, although the method name speaks of
     * provisioned configuration.
     */
    public InvalidIdentityProviderException withMissingProvisionedOidcConfiguration() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(IDP_PROVISIONED_OIDC_EXTERNAL_ORG_IDENTIFIER_REQUIRED));
    }

    public InvalidIdentityProviderException withMissingOidcUserAttributeMapping() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(JIT_ENABLED_OIDC_IDP_MISSING_USER_ATTRIBUTE_MAPPING));
    }

    /**
     * Attaches the "invalid" mapping key, the counterpart of the "missing" key used by
     * withMissingOidcUserAttributeMapping.
     */
    public InvalidIdentityProviderException withMismatchOidcOpenIdUserIdentifierAttributeInUserAttributeMapping() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(JIT_ENABLED_OIDC_IDP_INVALID_USER_ATTRIBUTE_MAPPING));
    }


    public InvalidIdentityProviderException withMissingClientSecret() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(OIDC_IDP_CLIENT_SECRET_REQUIRED));
    }

    /**
     * This method and the next two attach the three auth type keys one for one.
     */
    public InvalidIdentityProviderException withMissingAuthTypeUuid() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_AUTH_TYPE_UUID));
    }

    public InvalidIdentityProviderException withMissingAuthTypeName() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_AUTH_TYPE_NAME));
    }

    public InvalidIdentityProviderException withMissingAuthTypeSamlAuthNContext() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_AUTH_TYPE_SAML_AUTHN_CONTEXT));
    }

    public InvalidIdentityProviderException withMissingDirectoryUuid() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_DIRECTORY_UUID));
    }

    /**
     * Stores the given type string under "idpType", so the entry can show the value that was not
     * recognised.
     */
    public InvalidIdentityProviderException withUnknownIdpType(String idpType) {
        return (InvalidIdentityProviderException) withFormatable(
                new FormattableImpl(KEY_UNKNOWN_IDP_TYPE).addParameter(PARAM_IDP_TYPE, idpType)
        );
    }

    /**
     * Takes no argument, so unlike withUnknownIdpType the entry does not name the type involved.
     */
    public InvalidIdentityProviderException withPatchNotSupportedForIdpType() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_PATCH_IDP_TYPE_NOT_SUPPORTED));
    }

    public InvalidIdentityProviderException withMissingIdpType() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_IDP_TYPE));
    }

    public InvalidIdentityProviderException withInvalidPemCertificateFormat() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_INVALID_PEM_CERTIFICATE));
    }

    /**
     * Attaches the key for too many chains; withCertificateChainLengthMaxExceeded below attaches
     * the separate key for too many certificates in one chain. Neither records the limit or the
     * actual count.
     */
    public InvalidIdentityProviderException withCertificateChainsMaxCountExceeded() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_PEM_CERTIFICATE_CHAINS_MAX_EXCEEDED));
    }

    public InvalidIdentityProviderException withCertificateChainLengthMaxExceeded() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_PEM_CERTIFICATES_IN_CHAIN_MAX_EXCEEDED));
    }

    public InvalidIdentityProviderException withMissingTokenForEmbeddedIdentityProvider() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_EMBEDDED_IDENTITY_PROVIDER_MISSING_TOKEN));
    }

    public InvalidIdentityProviderException withInsufficientTokenPermissionsForEmbeddedIdentityProvider() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_EMBEDDED_IDENTITY_PROVIDER_TOKEN_INSUFFICIENT_PERMISSIONS));
    }

    /**
     * Stores the rejected name under "idpName" with KEY_IDP_NAME_RESTRICTED.
     */
    public InvalidIdentityProviderException withRestrictedName(String restrictedName) {
        return (InvalidIdentityProviderException) withFormatable(
                new FormattableImpl(KEY_IDP_NAME_RESTRICTED).addParameter(PARAM_IDP_NAME, restrictedName)
        );
    }

    /**
     * The SAML and OIDC group-attribute keys below are separate, so each protocol reports its own
     * missing group setting.
     */
    public InvalidIdentityProviderException withMissingSamlJitGroupAttributeName() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_SAML_PROFILE_GROUP_ATTRIBUTE_NAME_JIT));
    }

    public InvalidIdentityProviderException withMissingOidcGroupAttributeMappingJit() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_OIDC_PROFILE_USERS_GROUP_ATTRIBUTE_NAME_MAPPING_JIT));
    }
    /**
     * The two identifier keys distinguish the attribute on the OIDC side from the internal one;
     * withMissingInternalUserIdentifierAttribute attaches the second.
     */
    public InvalidIdentityProviderException withMissingOidcOpenIdUserIdentifierAttribute() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_OIDC_OPEN_ID_USER_IDENTIFIER_ATTRIBUTE));
    }
    public InvalidIdentityProviderException withMissingInternalUserIdentifierAttribute() {
        return (InvalidIdentityProviderException) withFormatable(new FormattableImpl(KEY_MISSING_INTERNAL_USER_IDENTIFIER_ATTRIBUTE));
    }
}
