/*
 * Maps a SAML authn context asked for by a forced-auth request onto auth types, and builds an
 * id-to-name index of auth types for auditing. Both paths fetch, in parallel, the tenant's active
 * identity providers and its local auth-type list, then join them on the shared executor. Auth
 * types from identity providers come first and local ones second in each merged stream. For the
 * forced-auth path the tenant's authn-context mapping is loaded first, then used to expand the
 * requested context before matching. The audit path tolerates a failed local listing, while the
 * forced-auth path does not.
 */
package com.vmware.vidm.federation.login;

import com.vmware.horizon.common.utils.collections.Pair;
import com.vmware.vidm.amms.AuthTypeListMedia;
import com.vmware.vidm.amms.AuthtypesOperations;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.audit.AuthMethodAuditParams;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.ProvisionedType;
import com.vmware.vidm.federation.idp.ActiveIdentityProviders;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class AuthTypeResolver {

    private static final Logger log = LoggerFactory.getLogger(AuthTypeResolver.class);
    /**
     * Prepended to the identity provider type name in audit data when the provider is marked
     * provisioned.
     */
    private static final String PROVISIONED_IDP_AUDIT_PREFIX = "PROV-";

    private final TenantConfigProvider tenantConfigProvider;
    private final ContextPassingExecutor executor;
    private final IdentityProviderService identityProviderService;
    private final AuthtypesOperations authtypesOperations;

    @Autowired
    public AuthTypeResolver(final AuthtypesOperations authtypesOperations,
                            final TenantConfigProvider tenantConfigProvider,
                            final IdentityProviderService identityProviderService,
                            @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
        this.authtypesOperations = authtypesOperations;
        this.tenantConfigProvider = tenantConfigProvider;
        this.identityProviderService = identityProviderService;
        this.executor = executor;
    }

    public CompletableFuture<Set<AuthType>> resolveSamlAuthnContext(final String tenantId,
                                                                    Optional<String> samlAuthnContext) {
        // No requested context means nothing to map, so an already completed future with an empty
        // set returns without any remote call.
        if (!samlAuthnContext.isPresent()) {
            return CompletableFuture.completedFuture(Collections.emptySet());
        }
        final String forceAuthRequestContext = samlAuthnContext.get();
        // The mapping load must finish before matching, since it decides which context strings to
        // look for; the follow-up runs on the executor.
        return tenantConfigProvider
                .getForceAuthContextMapping(tenantId)
                .thenComposeAsync(samlAuthNContextMappings ->
                        mapToAuthTypes(tenantId, forceAuthRequestContext, samlAuthNContextMappings), executor);
    }

    /**
     * Keys are auth type UUIDs from both the IdP auth types and the local list. If the same UUID
     * appears twice, the first entry is kept. If listing the IdPs fails, the future fails.
     */
    public CompletableFuture<Map<UUID, AuthMethodAuditParams>> getAuthTypeNames(String tenantId) {
        return identityProviderService.getActiveIdentityProviders(tenantId)
                .thenApply(ActiveIdentityProviders::getIdentityProviders)
                .thenCombineAsync(getAllAuthTypes(tenantId),(identityProviders, authTypeListMedia) -> {
                            Stream<Pair<UUID, AuthMethodAuditParams>> thirdPartyAuthTypes = identityProviders.stream()
                                    .flatMap(idp -> idp.getIdpAuthTypes().stream()
                                            .map(idpAuthType -> new Pair<>(idpAuthType.getAuthTypeUuid(),
                                                    new AuthMethodAuditParams(idpAuthType.getAuthTypeName(),
                                                            getIdpAuthMethodBasedOnProvisionedType(idp)))));
                            Stream<Pair<UUID, AuthMethodAuditParams>> localUserStoreAuthTypes = authTypeListMedia.getItems()
                                    .stream()
                                    .map(authType -> new Pair<>(authType.getId(),
                                            new AuthMethodAuditParams(authType.getName(), "")));
                            return Stream.concat(thirdPartyAuthTypes, localUserStoreAuthTypes)
                                    .collect(Collectors.toMap(Pair::getFirst, Pair::getSecond, (first, second) -> first));
                        },
                        executor);
    }

    private CompletableFuture<Set<AuthType>> mapToAuthTypes(final String tenantId,
                                                            final String forceAuthRequestContext,
                                                            final Map<String, List<String>> samlAuthNContextMappings) {
        // If the tenant mapping holds the requested context, its listed contexts are matched;
        // otherwise only the requested string itself is, for example an unmapped "X" gives the set
        // {"X"}.
        final Set<String> samlAuthnContexts = new HashSet<>(
                samlAuthNContextMappings.getOrDefault(forceAuthRequestContext, Collections.singletonList(forceAuthRequestContext)));
        return identityProviderService
                .getActiveIdentityProviders(tenantId)
                .thenApply(ActiveIdentityProviders::getIdentityProviders)
                .thenCombineAsync(
                        authtypesOperations.forTenant(tenantId).getAllAuthTypes(),
                        (identityProviders, authTypeListMedia) -> {
                            // A provider auth type is kept when its SAML authn context is in the
                            // expanded set, and it is tagged as third-party; local matches below
                            // are tagged internal.
                            Stream<AuthType> thirdPartyAuthTypes = identityProviders.stream()
                                    .flatMap(idp -> idp.getIdpAuthTypes().stream())
                                    .filter(idpAuthType -> samlAuthnContexts.contains(idpAuthType.getSamlAuthNContext()))
                                    .map(idpAuthType -> new AuthType(idpAuthType.getAuthTypeUuid(), AuthTypeOwner.THIRDPARTY));
                            Stream<AuthType> localUserStoreAuthTypes = authTypeListMedia.getItems()
                                    .stream()
                                    .filter(authType -> samlAuthnContexts.contains(authType.getSamlAuthnContext()))
                                    .map(authType -> new AuthType(authType.getId(), AuthTypeOwner.INTERNAL));
                            return Stream.concat(thirdPartyAuthTypes, localUserStoreAuthTypes)
                                    .collect(Collectors.toSet());
                        }, executor)
                .thenApply(authTypes -> {
                    // Logs the requested context and the matched set, which may be empty when
                    // nothing matches.
                    log.info("Auth types mapped to forceAuthnContext: {} is {}", forceAuthRequestContext, authTypes);
                    return authTypes;
                });
    }

    private CompletableFuture<AuthTypeListMedia> getAllAuthTypes(final String tenantId) {
        // Logs the error and substitutes a freshly constructed list media so the audit index can
        // still be built from provider auth types.
        return authtypesOperations.forTenant(tenantId).getAllAuthTypes().exceptionally(exception -> {
                            log.error("Exception while getting all auth types for audit", exception);
                            return new AuthTypeListMedia();
        });
    }

    private String getIdpAuthMethodBasedOnProvisionedType(IdentityProvider identityProvider) {
        // String.valueOf turns a null provider type into the text "null" instead of throwing.
        String idpTypeName = String.valueOf(identityProvider.getIdpType());
        // Comparing from the constant side keeps a null provisioned type from throwing; such a
        // provider gets no prefix, while a provisioned one of type "X" yields "PROV-X".
        if (ProvisionedType.PROVISIONED.equals(identityProvider.getProvisionedType())) {
            return PROVISIONED_IDP_AUDIT_PREFIX + idpTypeName;
        }
        return idpTypeName;
    }

}
