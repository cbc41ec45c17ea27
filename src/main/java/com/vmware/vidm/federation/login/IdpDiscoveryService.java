/*
 * Picks the identity provider for a login. The tenant's active providers are scanned in order for
 * the first one that supports the requested auth type and shares at least one org network id with
 * the request. When a user domain is given, that single provider is then checked against the
 * tenant's directory-to-domain map. If no provider qualifies at either step, the returned future
 * fails with NoMatchingIdpFoundException; after a domain mismatch no other provider is tried.
 */
package com.vmware.vidm.federation.login;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.auth.common.domain.DirectoryDomainFetcher;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.utils.FederationUtils;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@ParametersAreNonnullByDefault
public class IdpDiscoveryService {

    private static final Logger log = LoggerFactory.getLogger(IdpDiscoveryService.class);
    private IdentityProviderService identityProviderService;
    private DirectoryDomainFetcher directoryDomainFetcher;
    private ContextPassingExecutor executor;

    @Autowired
    public IdpDiscoveryService(final IdentityProviderService identityProviderService,
                               final DirectoryDomainFetcher directoryDomainFetcher,
                               @Qualifier("businessOperationsExecutorFederation") final ContextPassingExecutor executor) {
        this.identityProviderService = identityProviderService;
        this.directoryDomainFetcher = directoryDomainFetcher;
        this.executor = executor;
    }

    /**
     * Find the matching idp
     *
     * @param tenantId  The tenantId
     * @param authType  The requested authentication type
     * @param orgNetworkIds the org networkIds
     * @param userDomainOptional the user domain
     * @return the matching idp
     **/
    public CompletableFuture<IdentityProvider> discoverIdentityProvider(String tenantId, AuthType authType,
                                 List<UUID> orgNetworkIds, Optional<String> userDomainOptional) {
        // The first match in the order the provider service returns wins. An empty orgNetworkIds
        // list matches no provider, so the stage throws NoMatchingIdpFoundException.
        return identityProviderService.getActiveIdentityProviders(tenantId)
                .thenApplyAsync(activeIdentityProviders -> activeIdentityProviders.getIdentityProviders().stream()
                        .filter(identityProvider -> isAuthTypeSupported(identityProvider, authType) &&
                                CollectionUtils.containsAny(identityProvider.getOrgNetworkIds(), orgNetworkIds))
                        .findFirst()
                        .orElseThrow(() -> new NoMatchingIdpFoundException(authType)), executor
                )
                .thenComposeAsync(identityProvider -> userDomainOptional
                                .map(domain -> findMatchedIdp(tenantId, identityProvider, authType, domain))
                                .orElseGet(() -> CompletableFuture.completedFuture(identityProvider)),
                                executor
                );
    }

    /**
     * A provider with a null or empty auth-type list supports nothing and is skipped. Otherwise
     * each entry's UUID is compared with the requested auth type's id.
     */
    private boolean isAuthTypeSupported(final IdentityProvider identityProvider, AuthType authType) {
        if (CollectionUtils.isNotEmpty(identityProvider.getIdpAuthTypes())) {
            return identityProvider.getIdpAuthTypes().stream()
                    .anyMatch(idpAuthType -> idpAuthType.getAuthTypeUuid().equals(authType.getAuthTypeId()));
        } else {
            return false;
        }
    }

    /**
     * Find the matching idp based on domain
     * @param tenantId the tenantId
     * @param identityProvider the matching idp based on org-networkId and authType
     * @param authType the requested authentication type
     * @param domain the selected directory domain
     * @return the matching idp based on domain
     **/
    @VisibleForTesting
    CompletableFuture<IdentityProvider> findMatchedIdp(String tenantId, IdentityProvider identityProvider, AuthType authType, String domain) {
        // A domain mismatch throws inside the stage, so callers see the exception as the future's
        // failure rather than as a synchronous throw.
        return directoryDomainFetcher.fetchDirectoryDomainMap(tenantId)
                .thenApplyAsync(directoryDomainsMap -> {
                    log.debug("Finding matching idp. [TenantId:{}, Idp:{}, Directory-Domains Mapping: {}, " +
                            "SelectedDomain: {}]", tenantId, identityProvider.getIdpName(), directoryDomainsMap, domain);
                    if (isDomainSupported(identityProvider, directoryDomainsMap, domain)) {
                        return identityProvider;
                    } else {
                        log.info("Idp matched: {} for authType: {} is not associated with domain: {}",
                                identityProvider.getIdpName(), authType, domain);
                        throw new NoMatchingIdpFoundException(authType);
                    }
                }, executor);
    }

    /**
     * Map entries for directories not linked to the provider are ignored. For example, with
     * provider directories [D1] and map {D1: {"corp.com"}, D2: {"lab.com"}}, domain "corp.com"
     * matches but "lab.com" does not, because D2 is not the provider's. A provider with no
     * directories never matches.
     */
    @VisibleForTesting
    boolean isDomainSupported(final IdentityProvider identityProvider,
                              final Map<UUID, Set<String>> directoryDomainsMap, final String domain) {
        List<UUID> directoryIds = identityProvider.getDirectoryIds();
        if (CollectionUtils.isEmpty(directoryIds)) {
            return false;
        }
        return directoryDomainsMap.entrySet().stream()
                .anyMatch(entry -> directoryIds.contains(entry.getKey())
                        && FederationUtils.containsIgnoreCases(entry.getValue(), domain));
    }
}
