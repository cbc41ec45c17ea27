/*
 * Checks an identity provider's type-specific profile and its auth types, recording each problem
 * on the inherited InvalidIdentityProviderException instead of stopping at the first. validate
 * runs on the given executor: it dispatches on IdpType to the SAML, OIDC or LDAP checks, then
 * walks every IdpAuthType, flagging names already used by the tenant's other providers and any
 * missing UUID, name or SAML AuthN context. The OIDC path asks
 * ProvisionedOidcIdentityProviderHelper whether the provider is a Ws1 support provider, which
 * skips the endpoint and external-org checks.
 */
package com.vmware.vidm.federation.idp.validation;

import com.vmware.vidm.common.validation.AbstractValidator;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpOidcProfile;
import com.vmware.vidm.federation.datastore.model.IdpSamlProfile;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.datastore.model.SamlIdentityInfo;
import com.vmware.vidm.federation.idp.InvalidIdentityProviderException;
import com.vmware.vidm.federation.utils.oidc.ProvisionedOidcIdentityProviderHelper;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IdentityProviderValidator extends AbstractValidator<IdentityProvider, InvalidIdentityProviderException> {
    private static final Logger log = LoggerFactory.getLogger(IdentityProviderValidator.class);

    private ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper;
    /**
     * Auth type names held by the tenant's other identity providers; any of this provider's names
     * found here is flagged as a duplicate auth method.
     */
    private Set<String> tenantIdpAuthTypeNamesExcludingCurrentIdp;

    public IdentityProviderValidator(Executor executor,
                                     ProvisionedOidcIdentityProviderHelper provisionedOidcIdentityProviderHelper,
                                     IdentityProvider identityProvider,
                                     Set<String> tenantIdpAuthTypeNamesExcludingCurrentIdp) {
        super(executor, new InvalidIdentityProviderException(), identityProvider);
        this.provisionedOidcIdentityProviderHelper = provisionedOidcIdentityProviderHelper;
        this.tenantIdpAuthTypeNamesExcludingCurrentIdp = tenantIdpAuthTypeNamesExcludingCurrentIdp;
    }

    @Override
    public CompletableFuture<IdentityProvider> validate() {
        final IdentityProvider identityProviderEntity = getEntity();
        return CompletableFuture.supplyAsync(() -> {
            if (identityProviderEntity.getIdpType() == IdpType.SAML) {
                validateSamlData(identityProviderEntity);
            } else if (identityProviderEntity.getIdpType() == IdpType.OIDC) {
                validateOidcData(identityProviderEntity);
            } else if (identityProviderEntity.getIdpType() == IdpType.LDAP) {
                validateEmbeddedData(identityProviderEntity);
            }

            // Runs for every type, including a type matched by none of the branches above.
            for (IdpAuthType idpAuthType : identityProviderEntity.getIdpAuthTypes()) {
                if (tenantIdpAuthTypeNamesExcludingCurrentIdp.contains(idpAuthType.getAuthTypeName())) {
                    exception.withAuthMethod(idpAuthType.getAuthTypeName());
                }
                validateIdpAuthType(idpAuthType);
            }
            return identityProviderEntity;
        }, executor);
    }

    private void validateIdpAuthType(IdpAuthType idpAuthType) {
        if (idpAuthType.getAuthTypeUuid() == null) {
            exception.withMissingAuthTypeUuid();
        }
        if (StringUtils.isBlank(idpAuthType.getAuthTypeName())) {
            exception.withMissingAuthTypeName();
        }
        // Required for every auth type regardless of IdpType, so OIDC and LDAP auth types also
        // need a SAML AuthN context.
        if (StringUtils.isBlank(idpAuthType.getSamlAuthNContext())) {
            exception.withMissingAuthTypeSamlAuthNContext();
        }
    }

    private void validateSamlData(IdentityProvider samlIdentityProvider) {
        IdpSamlProfile idpSamlProfile = samlIdentityProvider.getIdpSamlProfile();

        if (idpSamlProfile == null) {
            exception.withSamlProfile();
        } else {
            validateSamlProfile(idpSamlProfile);
            if (samlIdentityProvider.getJitEnabled()) {
                validateSamlJitConfiguration(idpSamlProfile);
            }
        }
    }

    private void validateSamlJitConfiguration(IdpSamlProfile idpSamlProfile) {
        String jitGroupAttributeName = idpSamlProfile.getJitGroupMembershipAttrName();
        // Unlike the blank checks elsewhere, this uses isEmpty, so a whitespace-only attribute
        // name passes.
        if (jitGroupAttributeName == null || jitGroupAttributeName.isEmpty()) {
            exception.withMissingSamlJitGroupAttributeName();
        }
    }

    private void validateEmbeddedData(IdentityProvider embeddedIdentityProvider) {
        if (embeddedIdentityProvider.getIdpEmbeddedProfile() == null) {
            exception.withEmbeddedProfile();
        }
    }

    private void validateOidcData(IdentityProvider oidcIdentityProvider) {
        // Computed up front because both the endpoint check and the provisioned check below depend
        // on it.
        boolean isWs1SupportOidcIdentityProvider =
            provisionedOidcIdentityProviderHelper.isWs1SupportIdentityProvider(oidcIdentityProvider);
        IdpOidcProfile idpOidcProfile = oidcIdentityProvider.getIdpOidcProfile();
        // The else-if chain reports at most one of these four problems; for example, a non-Ws1
        // profile missing its token URL is flagged for missing configuration, and its JIT mapping
        // and client secret are not examined.
        if (idpOidcProfile == null) {
            exception.withOidcProfile();
        } else if (!isWs1SupportOidcIdentityProvider && isAnyRequiredOidcEndpointMissing(idpOidcProfile)) {
            exception.withMissingOidcConfiguration();
        } else if (oidcIdentityProvider.getJitEnabled()) {
            validateOidcJitConfiguration(idpOidcProfile);
        } else if (StringUtils.isBlank(idpOidcProfile.getClientSecret())) {
            exception.withMissingClientSecret();
        }
        // Independent of the chain above, so a provisioned non-Ws1 provider can receive both a
        // configuration flag and an external-org flag.
        if (idpOidcProfile != null && !isWs1SupportOidcIdentityProvider
            && oidcIdentityProvider.getProvisionedType() == ProvisionedType.PROVISIONED) {
            validateProvisionedOidcIdpExternalOrgIdentifier(oidcIdentityProvider);
        }
    }

    private void validateOidcJitConfiguration(IdpOidcProfile idpOidcProfile) {
        Map<String, String> oidcUserAttrbuteMapping = idpOidcProfile.getOidcUserAttributeMapping();
        if (MapUtils.isEmpty(oidcUserAttrbuteMapping)) {
            exception.withMissingOidcUserAttributeMapping();
        } else {
            String internalUserId = idpOidcProfile.getInternalUserIdentifierAttribute();
            String oidcUserId = idpOidcProfile.getOpenIdUserIdentifierAttribute();
            // Finds which OIDC claim the mapping assigns to the internal user id attribute; for
            // example, internal "userName" mapped to "email" while the OpenID user attribute is
            // "sub" is a mismatch, but a missing or blank mapping entry is accepted.
            String oidcUserIdInUserAttributeMapping = oidcUserAttrbuteMapping.get(internalUserId);
            if (StringUtils.isNotBlank(oidcUserIdInUserAttributeMapping) && !StringUtils.equals(oidcUserIdInUserAttributeMapping, oidcUserId)) {
                exception.withMismatchOidcOpenIdUserIdentifierAttributeInUserAttributeMapping();
            }

            // The mapping needs a "groups" entry; a key present with a null value fails too.
            if (oidcUserAttrbuteMapping.get("groups") == null) {
                exception.withMissingOidcGroupAttributeMappingJit();
            }
        }
    }

    private void validateProvisionedOidcIdpExternalOrgIdentifier(IdentityProvider oidcIdentityProvider) {
        if (StringUtils.isBlank(oidcIdentityProvider.getIdpOidcProfile().getExternalOrgIdentifier())) {
            log.warn("Provisioned Oidc Idp externalOrgIdentifier is missing");
            exception.withMissingProvisionedOidcConfiguration();
        }
    }

    private boolean isAnyRequiredOidcEndpointMissing(IdpOidcProfile idpOidcProfile) {
        // All four endpoints must be non-blank; one null, empty or whitespace URL is enough to
        // report missing configuration.
        return StringUtils.isBlank(idpOidcProfile.getAuthorizationUrl())
                || StringUtils.isBlank(idpOidcProfile.getTokenUrl())
                || StringUtils.isBlank(idpOidcProfile.getIssuerUrl())
                || StringUtils.isBlank(idpOidcProfile.getJwksUrl());
    }

    private void validateSamlProfile(IdpSamlProfile idpSamlProfile) {
        Map<String, String> samlNameIdUserAttributeMapping = idpSamlProfile.getSamlNameIdUserAttributeMapping();
        SamlIdentityInfo samlIdentityInfo = idpSamlProfile.getSamlIdentityInfo();
        String samlMetaData = idpSamlProfile.getSamlMetadata();
        String samlMetaDataUrl = idpSamlProfile.getSamlMetadataUrl();

        // Either inline metadata or a metadata URL suffices; only null counts as missing here, so
        // an empty string passes.
        if (samlMetaData == null && samlMetaDataUrl == null) {
            exception.withSamlMetadataAndSamlMetadataUrl();
        }
        // The user identity can come from the identity info or a non-empty NameID mapping; only
        // when both are absent is it flagged.
        if (samlIdentityInfo == null && MapUtils.isEmpty(samlNameIdUserAttributeMapping)) {
            exception.withMissingSamlIdentityUserAndSamlNameIdUserAttributeMapping();
        }
    }
}
