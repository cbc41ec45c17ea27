package com.vmware.vidm.common.accesscontrol.retrieval;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.AuthTokenRuleTO;
import com.vmware.vidm.accesscontrol.EffectiveRulesMedia;
import com.vmware.vidm.accesscontrol.RuleTO;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.cache.RulesCache;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.ServiceNotAvailableException;
import com.vmware.vidm.common.auth.token.AuthToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.validator.routines.UrlValidator;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resolves rules for an auth token from the cache, then the token's "rules" claim, then the access
 * control service, in that order. Cache entries are keyed by token id.
 */
public class IdentityRuleFetcher extends BaseRuleFetcher {
    private static final Logger log = LoggerFactory.getLogger(IdentityRuleFetcher.class);
    private static final String[] URL_SCHEMES = {"https"};
    private static final UrlValidator URL_VALIDATOR = new UrlValidator(URL_SCHEMES);
    private String overrideUrl = null;

    private static ObjectMapper objectMapper = new ObjectMapper();

    private AccessControlServiceGateway accessControlServiceGateway;

    public IdentityRuleFetcher(
        AccessControlServiceGateway accessControlServiceGateway,
        RulesCache rulesCache,
        Executor executor) {
        super(rulesCache, executor);
        this.accessControlServiceGateway = accessControlServiceGateway;
    }

    public IdentityRuleFetcher(
            AccessControlServiceGateway accessControlServiceGateway,
            RulesCache rulesCache,
            Optional<String> overrideUrl,
            Executor executor) {
            super(rulesCache, executor);
            this.accessControlServiceGateway = accessControlServiceGateway;

            // An empty Optional leaves the override null, so the link from the token claim is
            // used.
            this.overrideUrl = overrideUrl.orElse(null);
            log.debug("Using OverrideUrl {} for rule fetcher", this.overrideUrl);
        }

    /**
     * Fetch the rules for the ResourceRequest from Access Control Service.
     *
     * <p>
     * Broad Flow:
     * 1. Validate the resource request.
     * 2. Check if there are any obtained rules in cache for the request. If none then
     * 3. Check if there are any valid rules in the auth token itself. If no rules found then
     * 4. Fetch the rule fetch link from the auth token. Get rules from ACS and return.
     * </p>
     *
     * <p>
     * Notes regarding failure cases & fallbacks in each step:
     * Step 2:
     * If an error happens during a cache operation then exception is bubbled up as failed future.
     *
     * Step 3:
     * If the rules in the token are expired then it is tried to be obtained from ACS.
     * If the rules in cache are expired then the flow is to proceed with step 4.
     *
     * Step 4:
     * <ul>
     *  <li>Rules obtained from ACS are cached.</li>
     *  <li>If the fetch rule link is not valid or the rules in the auth token are not valid then
     *  a failed future with invalid token exception is returned.</li>
     *  <li>If ACS responds with service unavailable, then check if cache has expired rules, if yes
     *      return those. If not throw service unavailable exception.</li>
     * </ul>
     * </p>
     */
    @Override
    public CompletableFuture<List<RuleTO>> getRules(ResourceRequest resourceRequest) throws InvalidAuthTokenException, CannotFetchRulesException {

        // Validation runs eagerly: a null request or null token throws from getRules itself rather
        // than as a failed future.
        return CompletableFuture.completedFuture(validate(resourceRequest))
            .thenCompose(this::resolveRulesFromAuthToken)
            .exceptionally(this::convertServiceUnavailableException);
    }

    private CompletableFuture<List<RuleTO>> resolveRulesFromAuthToken(ResourceRequest resourceRequest) {
        AuthToken authToken = resourceRequest.getAuthToken();
        String cacheKey = authToken.getTokenId().toString();
        log.debug("Fetching rules for AuthToken: {}", cacheKey);
        return rulesCache.get(cacheKey)
            .thenComposeAsync(effectiveRulesInCache -> {
                // A cached entry that has not expired short-circuits both the claim and the
                // service.
                if (effectiveRulesInCache.isPresent() && !didRulesExpire(effectiveRulesInCache.get().getRulesExpiry())) {
                    return CompletableFuture.completedFuture(effectiveRulesInCache.get().getRules());
                } else {
                    Optional<AuthTokenRuleTO> rulesClaim = getRulesFromAuthToken(authToken);
                    if (!rulesClaim.isPresent()) {
                        log.debug("Did not find the rules in the authToken. ");
                        // A token with no rules claim means no rules, not an error: an empty list
                        // is returned and nothing is cached.
                        return CompletableFuture.completedFuture(new ArrayList<>());
                    }
                    List<RuleTO> ruleFromClaims = rulesClaim.get().getRules();
                    // Claim rules are cached only while the claim itself is unexpired.
                    if(validRulesInClaim(rulesClaim)) {
                        log.debug("Found valid rules in claim, Setting them in the cache with key: {}", cacheKey);
                        long rulesExpiry = rulesClaim.get().getExpiry();
                        EffectiveRules effectiveRulesFromClaims = new EffectiveRules().withRules(ruleFromClaims).expiresAt(rulesExpiry);
                        // The cache TTL follows the token's lifetime, not the rules' expiry. So
                        // expired rules can stay cached and serve as the fallback when the service
                        // fails.
                        return rulesCache.put(cacheKey, effectiveRulesFromClaims, getTTLForEffectiveRules(authToken.getExpires()))
                            .thenApplyAsync(ignored -> effectiveRulesFromClaims.getRules(), executor);
                    } else {
                        log.debug("Rules in claim & cache have expired. Will fetch them from the Access Control Service.");
                        // The link is resolved inside this stage. A blank link throws
                        // InvalidAuthTokenException, which skips the fallback below and fails the
                        // returned future.
                        return getAndCacheRulesFromAccessControlService(authToken, getAndValidateRuleFetchLink(rulesClaim.get()))
                            .exceptionally(ex -> {
                                // Falls back to the expired cache entry's rules, else the claim's
                                // rules. If both are null, the Optional is empty and the failure
                                // is rethrown.
                                Optional<List<RuleTO>> expiredRulesFromCacheOrClaim = Optional.ofNullable(effectiveRulesInCache
                                                                                                .map(EffectiveRules::getRules).orElse(ruleFromClaims));
                                return returnCachedRulesIfServiceUnavailable(expiredRulesFromCacheOrClaim, ex, authToken.getTokenId().toString());
                            });
                    }
                }
            }, executor);
    }

    /**
     * The last check is false when the claim carries a null rules list.
     */
    private boolean validRulesInClaim(Optional<AuthTokenRuleTO> ruleFromClaims) {
        return ruleFromClaims.isPresent()  &&  !didRulesExpire(ruleFromClaims.get().getExpiry()) &&
            ruleFromClaims.map(AuthTokenRuleTO::getRules).isPresent();
    }

    private CompletableFuture<List<RuleTO>> getAndCacheRulesFromAccessControlService(AuthToken authToken, String accessControlServiceRulesUrl)
    throws InvalidAuthTokenException, ServiceNotAvailableException {
        log.debug("Re-fetching the rules from server: {} .", accessControlServiceRulesUrl);
        return accessControlServiceGateway.getRulesForAuthToken(authToken, asUri(accessControlServiceRulesUrl))
            .thenComposeAsync(effectiveRulesMedia -> {
                List<RuleTO> rules = effectiveRulesMedia.getAuthTokenRule().getRules();
                EffectiveRules effectiveRulesToCache = new EffectiveRules()
                    .expiresAt(effectiveRulesMedia.getAuthTokenRule().getExpiry())
                    .withRules(rules);
                // Same key and token-lifetime TTL as rules taken from the claim.
                return rulesCache.put(authToken.getTokenId().toString(), effectiveRulesToCache, getTTLForEffectiveRules(authToken.getExpires()))
                    .thenApplyAsync(ignored -> rules, executor);
                }, executor);
    }

    /**
     * Seconds left until the token expires, e.g. 1000 for a token expiring 1000 s from now. It is
     * zero or negative once the token has expired.
     */
    private long getTTLForEffectiveRules(long authTokenExpiry) {
        return authTokenExpiry - (System.currentTimeMillis() / 1000);
    }

    private ResourceRequest validate(ResourceRequest resourceRequest) {
        if (resourceRequest == null) {
            throw CannotFetchRulesException.emptyRequest();
        }

        if (resourceRequest.getAuthToken() == null) {
            log.error("Cannot fetch rules for null auth token is empty.");
            throw InvalidAuthTokenException.nullToken();
        }

        return resourceRequest;
    }

    @VisibleForTesting
    Optional<AuthTokenRuleTO> getRulesFromAuthToken(AuthToken authToken) {
        final Object rules = authToken.getClaim("rules");

        // A missing claim gives empty. A claim that Jackson cannot convert throws
        // InvalidAuthTokenException.
        return (rules != null) ? Optional.of(asAuthTokenRule(rules)) : Optional.empty();
    }

    private AuthTokenRuleTO asAuthTokenRule(Object rulesFromClaims) {
        try {
            return objectMapper.convertValue(rulesFromClaims, AuthTokenRuleTO.class);
        } catch (IllegalArgumentException e) {
            log.error("Failed to convert the rule claims.", e);
            throw InvalidAuthTokenException.invalidRules();
        }
    }

    private String getAndValidateRuleFetchLink(AuthTokenRuleTO authTokenRuleTO) throws
                                                                                InvalidAuthTokenException {
        // A non-blank override URL replaces the token's link for every request.
        if (StringUtils.isNotBlank(overrideUrl)) {
            return overrideUrl;
        }

        String link = authTokenRuleTO.getLink();
        if (StringUtils.isBlank(link)) {
            log.error("No rule refresh link found in the AuthTokenRule.");
            throw InvalidAuthTokenException.invalidRuleLink();
        }
        // Only blankness was checked, so surrounding whitespace is removed before the link is
        // parsed as a URI.
        return link.trim();
    }
}
