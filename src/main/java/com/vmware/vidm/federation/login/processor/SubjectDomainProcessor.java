package com.vmware.vidm.federation.login.processor;

import com.vmware.vidm.auth.common.domain.DirectoryDomainFetcher;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.utils.FederationUtils;
import com.vmware.vidm.federation.utils.JitGroupMembershipUtils;
import com.vmware.vidm.federation.utils.OptionalUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Works out which directory domains an IdP response may use, and which JIT group memberships are
 * acceptable for those domains.
 */
@Component
@ParametersAreNonnullByDefault
public class SubjectDomainProcessor {

    private static final Logger log = LoggerFactory.getLogger(SubjectDomainProcessor.class);

    private final ContextPassingExecutor executor;
    private final DirectoryDomainFetcher directoryDomainFetcher;

    @Autowired
    public SubjectDomainProcessor(DirectoryDomainFetcher directoryDomainFetcher,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.directoryDomainFetcher = directoryDomainFetcher;
        this.executor = executor;
    }

    /**
     * Fetch all domains for directories associated with the idp and validate any explicitly received desired domain
     *
     * @return All domains associated with the directories specified for the IDP in the AuthenticationResponse
     */
    public CompletableFuture<Set<String>> fetchDomainsForAuthResponseAndValidateDesiredDomain(String tenantId,
            AuthenticationResponse authenticationResponse,
            Optional<String> resolvedDomain) {
        // When the response has null or empty directory IDs, no fetch happens and resolvedDomain
        // is not checked. The result is then a completed empty set.
        return Optional.ofNullable(authenticationResponse.getDirectoryIds())
                .filter(CollectionUtils::isNotEmpty)
                .map(directoryUuids -> directoryDomainFetcher.fetchDirectoryDomainMap(tenantId)
                        .thenApplyAsync(directoryDomainMap -> directoryUuids.stream()
                                .map(directoryUuid -> directoryDomainMap.getOrDefault(directoryUuid, Collections.emptySet()))
                                .flatMap(Collection::stream)
                                .collect(Collectors.toSet()), executor)
                        .thenApply(domainsForAuthResponse -> {
                            // A resolved domain outside the IdP's domains fails the future. The
                            // caller records this as DOMAIN_RECEIVED_MISMATCHES_CONFIG.
                            if(resolvedDomain.isPresent() && !FederationUtils.containsIgnoreCases(domainsForAuthResponse, resolvedDomain.get())) {
                                log.warn("Domain in response {} does not match domains associated with IDP {}", resolvedDomain, domainsForAuthResponse);
                                throw new AuthenticationFailureException(AuthFailureCode.DOMAIN_RECEIVED_MISMATCHES_CONFIG);
                            }
                            return domainsForAuthResponse;
                        }))
                .orElseGet(() -> CompletableFuture.completedFuture(Collections.emptySet()));
    }

    /**
     * Resolve selected JIT groups as valid group memberships for a given domain.
     *
     * @param trustedDomains the domains associated with the IdP.
     * @param groupMemberships group memberships from the auth response. Cannot be null.
     * @param defaultDomain domain from response, else default optional domain
     * @param userAuthenticatedDomain domain associated with the authenticated user, may be null
     */
    public List<String> selectValidGroupMemberships(Set<String> trustedDomains, List<String> groupMemberships,
            String defaultDomain, String userAuthenticatedDomain) {
        // The input order is kept. An empty list gives an empty list.
        return groupMemberships.stream()
                .filter(groupMembership -> isValid(groupMembership, trustedDomains, defaultDomain, userAuthenticatedDomain))
                .toList();
    }

    /**
     * Resolve whether a group membership entry can be associated with one of the trusted domains.
     *
     * @param groupMembership the group membership from JIT mapping
     * @param trustedDomains domains associated with the IdP
     * @param userAuthenticatedDomain The domain associated with the authenticated user
     * @param defaultDomain domain from response, else default optional domain
     * @return whether the membership is valid to be used as a group membership for the user
     */
    private boolean isValid(String groupMembership, Set<String> trustedDomains, String defaultDomain, String userAuthenticatedDomain) {
        // A group that names a domain is judged only on that domain. The default and user domains
        // are not used for it.
        if (JitGroupMembershipUtils.hasDomain(groupMembership)) {
            return FederationUtils.containsIgnoreCases(trustedDomains, JitGroupMembershipUtils.getDomain(groupMembership));
        }

        return isValidGroupWithoutDomain(trustedDomains, defaultDomain, userAuthenticatedDomain);
    }

    /**
     * Resolve whether to trust a group without domain based on the number of configured domains and where the domain
     * originated.
     *
     * @param defaultDomain from response, else default optional domain
     * @param userAuthenticatedDomain user's domain from authentication step
     * @return whether the group should be trusted
     */
    private boolean isValidGroupWithoutDomain(Set<String> trustedDomains, String defaultDomain,
            String userAuthenticatedDomain) {
        // Exactly one trusted domain: any group without a domain is accepted. With zero trusted
        // domains, the checks below run against an empty set.
        if (trustedDomains.size() == 1) {
            // Domain not included in the entry, but only a single trusted domain exists. This is valid.
            return true;
        }

        // Else multiple domains associated with IdP
        if (StringUtils.isNotBlank(defaultDomain)) {
            // The default domain takes precedence. If it is non-blank but untrusted, the group is
            // rejected without consulting the user's domain.
            return FederationUtils.containsIgnoreCases(trustedDomains, defaultDomain);
        }

        if (StringUtils.isNotBlank(userAuthenticatedDomain)) {
            return FederationUtils.containsIgnoreCases(trustedDomains, userAuthenticatedDomain);
        }

        // With several or no trusted domains and no hint domain, a group without a domain is
        // rejected.
        return false;
    }

    /**
     * The result is trimmed and is empty when blank, e.g. " corp.com " gives "corp.com" and "  "
     * gives empty.
     */
    public Optional<String> resolveDefaultDomain(AuthenticationResponse authenticationResponse) {
        // Use the domain received in the AuthenticationResponse, else the domain user attribute of the successful
        // auth context, else the default domain from the AuthenticationResponse
        Optional<String> domainFromResponseOrFromUserAttrs = OptionalUtils.or(authenticationResponse.getDomainReceivedInResponse(),
                () -> authenticationResponse.getSuccessfulAuthContext().map(ctx -> ctx.getUserAttributes()
                        .get("domain")));
        return OptionalUtils.or(domainFromResponseOrFromUserAttrs, authenticationResponse::getDefaultDomain)
                .filter(StringUtils::isNotBlank)
                .map(String::trim);
    }

}
