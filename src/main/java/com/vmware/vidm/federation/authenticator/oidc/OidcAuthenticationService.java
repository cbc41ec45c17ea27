/*
 * Builds authorize URLs for external OIDC identity providers and turns their replies into vert.x
 * Users, either by redeeming an authorization code at the token endpoint or by validating the
 * tokens in a token exchange response. Both paths go through two separate loading caches keyed by
 * tenant id, IDP id and IDP version. On a miss, a loader parses the key, looks the IDP up among
 * the tenant's active providers, builds an OAuth2Auth or a token validator, and loads its JWK
 * keys. Because the version is part of the key, a changed IDP configuration produces a new key
 * instead of reusing the old entry. Follow-up stages run on the injected executor.
 */
package com.vmware.vidm.federation.authenticator.oidc;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.cache.local.LoadingCacheService;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.oidc.OidcConfiguration;
import com.vmware.vidm.federation.oidc.OidcConfigurationService;
import com.vmware.vidm.federation.utils.http.proxy.DynamicProxyChangeListener;

import io.vertx.core.Vertx;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.auth.User;
import io.vertx.ext.auth.oauth2.OAuth2Auth;
import io.vertx.ext.auth.oauth2.OAuth2FlowType;
import io.vertx.ext.auth.oauth2.OAuth2Options;
import io.vertx.ext.auth.oauth2.Oauth2Credentials;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring builds this bean through the autowired constructor. The executor, vertx and
 * identityProviderService fields used below are inherited, because they are not declared in this
 * class.
 */
@Component
@ParametersAreNonnullByDefault
/**
 * Manages authentication of incoming OIDC requests.
 *   `redeemOidcTokensWithAuthorizationCode(code, ..)` redeems an authorization code at the external IDP.
 *   `redeemOidcTokensFromTokenExchangeResponse(..)` validates the tokens of a token exchange response.
 * JWT keys caches are separated for each method.
 */
public class OidcAuthenticationService extends OidcAuthenticationBaseService {
    private static final Logger log = LoggerFactory.getLogger(OidcAuthenticationService.class);

    // Default OIDC scopes to request if supported by the external IDP
    private static final List<String> OIDC_DEFAULT_SCOPES = Arrays.asList("openid", "profile", "email");

    // OIDC scopes with groups which can be requested
    private static final List<String> OIDC_SCOPES_WITH_GROUPS = List.of("openid", "profile", "email", "groups");

    // caches OAuth2 auth provider by key - <TenantId>:<IdentityProviderId>:<Version>
    private LoadingCacheService<OAuth2Auth> tenantOAuth2AuthCacheService;
    // cache OAuth2TokenValidator by key - <TenantId>:<IdentityProviderId>:<Version>
    private LoadingCacheService<VertxOAuth2TokenValidator> tenantOAuth2TokenValidatorCacheService;
    /**
     * Used only by getScope, to read the scopes that the external IDP advertises.
     */
    private OidcConfigurationService oidcConfigurationService;

    @Autowired
    private TestLoginValidationService testLoginValidationService;

    /**
     * The property defaults are a 30 minute cache TTL, 1000 cache entries, 100 HTTP connections
     * and a 3 second timeout. Both caches share the same TTL and size.
     */
    @Autowired
    OidcAuthenticationService(@Value("${federation.oidc.auth.provider.cache.ttl.minutes:30}")
                              int oidcAuthProviderCacheTtlMinutes,
                              @Value("${federation.oidc.auth.provider.cache.size:1000}")
                              int oidcAuthProviderCacheSize,
                              @Value("${federation.idp.oidc.authentication.max.connections:100}")
                              int httpMaxConnections,
                              @Value("${federation.idp.oidc.authentication.timeout.seconds:3}")
                              int httpIdleTimeout,
                              IdentityProviderService identityProviderService,
                              Vertx vertx,
                              @Qualifier("businessOperationsExecutorFederation")
                              ContextPassingExecutor executor,
                              DynamicProxyChangeListener dynamicProxyChangeListener,
                              OidcConfigurationService oidcConfigurationService) {
        super(httpMaxConnections, httpIdleTimeout, identityProviderService, vertx, executor,
                dynamicProxyChangeListener);

        // Each cache gets a method reference of this instance as its loader, so entries are built
        // by loadOAuth2AuthByKey or loadOAuth2ValidatorByKey rather than here.
        this.tenantOAuth2AuthCacheService = createOAuth2AuthLoadingCacheService(
                oidcAuthProviderCacheTtlMinutes, oidcAuthProviderCacheSize);
        this.tenantOAuth2TokenValidatorCacheService = createOAuth2AuthTokenValidatorLoadingCacheService(
                oidcAuthProviderCacheTtlMinutes, oidcAuthProviderCacheSize);
        this.oidcConfigurationService = oidcConfigurationService;
    }

    /**
     * Lets tests swap in a prepared OAuth2Auth cache so no real IDP lookup or key loading happens.
     */
    @VisibleForTesting
    void setTenantOAuth2AuthCacheService(LoadingCacheService<OAuth2Auth> tenantOAuth2AuthCacheService) {
        this.tenantOAuth2AuthCacheService = tenantOAuth2AuthCacheService;
    }

    /**
     * Test hook that replaces the validator cache used by
     * redeemOidcTokensFromTokenExchangeResponse.
     */
    @VisibleForTesting
    public void setTenantOAuth2TokenValidatorCacheService(LoadingCacheService<VertxOAuth2TokenValidator> tenantOAuth2TokenValidatorCacheService) {
        this.tenantOAuth2TokenValidatorCacheService = tenantOAuth2TokenValidatorCacheService;
    }

    /**
     * The TTL is given in minutes and turned into a Duration, so 30 becomes 30 minutes. Loading
     * runs with the inherited executor.
     */
    private LoadingCacheService<OAuth2Auth>
    createOAuth2AuthLoadingCacheService(int oidcAuthProviderCacheTtlMinutes, int cacheSize) {
        log.info("Creating Tenant OAuth2Auth cache with ttl: {}, max size: {}",
                oidcAuthProviderCacheTtlMinutes, cacheSize);
        return new LoadingCacheService<>(this::loadOAuth2AuthByKey,
                Duration.ofMinutes(oidcAuthProviderCacheTtlMinutes),
                cacheSize,
                executor);
    }

    /**
     * Same TTL and size as the OAuth2Auth cache, but entries come from loadOAuth2ValidatorByKey,
     * so the two caches never share objects.
     */
    private LoadingCacheService<VertxOAuth2TokenValidator>
    createOAuth2AuthTokenValidatorLoadingCacheService(int oidcAuthProviderCacheTtlMinutes, int cacheSize) {
        log.info("Creating Tenant OAuth2TokenValidator cache with ttl: {}, max size: {}",
                oidcAuthProviderCacheTtlMinutes, cacheSize);
        return new LoadingCacheService<>(this::loadOAuth2ValidatorByKey,
                Duration.ofMinutes(oidcAuthProviderCacheTtlMinutes),
                cacheSize,
                executor);
    }

    /**
     * Get an Oauth2 Auth provider and builds an authorize endpoint for the external IDP
     * using this loginContextId for `state` parameter (to correlate the callback request),
     * specific callback URI and the orgId for orgselector
     *
     * @param identityProvider IDP configured in the tenant
     * @param loginContextId   used for `state` and `nonce` parameters
     * @param redirectUri      callback URI
     * @param orgIdOptional    orgId for determining Org
     * @return authorize endpoint
     */
    public CompletableFuture<String> authorize(IdentityProvider identityProvider,
                                               String loginContextId,
                                               String redirectUri,
                                               Optional<String> orgIdOptional) {
        // The cached provider is fetched first. The URL is then built on the executor, where
        // getScope waits for the IDP's discovery data before the query parameters are complete.
        log.debug("Generating authorize endpoint");

        return loadOidcOauthProvider(identityProvider)
                .thenApplyAsync(oauthAuthProviderForClient ->
                        oauthAuthProviderForClient.authorizeURL(
                                buildAuthorizeQueryParameters(loginContextId, redirectUri,
                                        orgIdOptional, identityProvider)), executor);
    }

    /**
     * Exchanges the authorization code and redirect URI at the IDP's token endpoint through the
     * cached OAuth2Auth. A failed cache load or a failed token call surfaces as a failed future.
     */
    @TraceSubsegment
    public CompletableFuture<User> redeemOidcTokensWithAuthorizationCode(String authorizationCode,
                                                                         IdentityProvider identityProvider,
                                                                         String redirectUri) {
        log.debug("Invoking token endpoint for Identity Provider {}", identityProvider.getIdpId());

        return loadOidcOauthProvider(identityProvider)
                .thenComposeAsync(oidcOauthProvider -> {
                            // Bridges the callback-style vert.x authenticate call into a
                            // CompletableFuture. The callback completes the future exactly once,
                            // either with the user or with a wrapped error.
                            CompletableFuture<User> accessTokenCompletableFuture = new CompletableFuture<>();
                            oidcOauthProvider.authenticate(
                                    new Oauth2Credentials()
                                            .setCode(authorizationCode)
                                            .setRedirectUri(redirectUri),
                                    res -> {
                                        if (res.failed()) {
                                            log.error("Token endpoint failed", res.cause());
                                            // The vert.x cause is kept as the exception's cause,
                                            // so callers see why the token endpoint failed.
                                            accessTokenCompletableFuture.completeExceptionally(
                                                    new OidcAuthenticationException(
                                                            "Unable to get ID token and access token",
                                                            res.cause()));
                                        } else {
                                            log.debug("Token endpoint invoked successfully");
                                            accessTokenCompletableFuture.complete(res.result());
                                        }
                                    });
                            // The future completed from the vert.x callback is passed through
                            // CompletableFutures.withContext with the executor before being
                            // returned.
                            return CompletableFutures.withContext(accessTokenCompletableFuture, executor);
                        },
                        executor);
    }

    /**
     * Fixes the flow type to AUTH_CODE, which matches the code redemption done in
     * redeemOidcTokensWithAuthorizationCode.
     */
    @VisibleForTesting
    protected CompletableFuture<OAuth2Auth> createOidcOauthProvider(IdentityProvider identityProvider) {
        return super.createOidcOauthProvider(identityProvider, OAuth2FlowType.AUTH_CODE);
    }

    @VisibleForTesting
    protected VertxOAuth2TokenValidator createOauth2TokenValidator(IdentityProvider identityProvider) {
        // The validator is built from the base class's OAuth2Options for this IDP, not from the
        // cached OAuth2Auth, so it has its own keys.
        OAuth2Options oauth2OptionsForTokenExchange = super.createOauth2Options(identityProvider);
        return new VertxOAuth2TokenValidator(vertx, oauth2OptionsForTokenExchange);
    }

    /**
     * Converts an empty Optional from the cache into an OidcAuthenticationException, so callers
     * get either a provider or a failed future.
     */
    private CompletableFuture<OAuth2Auth> loadOidcOauthProvider(IdentityProvider identityProvider) {
        log.debug("Getting Oidc Oauth Provider");

        // If the cache already contains a mapping for the key, it is returned
        return tenantOAuth2AuthCacheService
                .get(getCacheKey(identityProvider))
                .thenApply(oauth2AuthOptional -> oauth2AuthOptional
                        .orElseThrow(() -> {
                            log.error("Failed to load Oidc OAuth Provider.");
                            return new OidcAuthenticationException("Failed to load Oidc OAuth Provider");
                        }));
    }

    /**
     * Same contract as loadOidcOauthProvider, but for the validator cache. An empty result fails
     * the future with OidcAuthenticationException.
     */
    private CompletableFuture<VertxOAuth2TokenValidator> loadOauth2TokenValidator(IdentityProvider identityProvider) {
        log.debug("Getting Oidc OAuth2TokenValidator");

        // If the cache already contains a mapping for the key, it is returned
        return tenantOAuth2TokenValidatorCacheService
                .get(getCacheKey(identityProvider))
                .thenApply(tokenValidatorOptional -> tokenValidatorOptional
                        .orElseThrow(() -> {
                            log.error("Failed to load OAuth2TokenValidator");
                            return new OidcAuthenticationException("Failed to load Oidc OAuth Token validator");
                        }));
    }


    /**
     * Load OAuth2Auth by Key.
     *
     * @param cacheKey is <TenantId>:<IdentityProviderId>:<Version>
     */
    @VisibleForTesting
    CompletableFuture<OAuth2Auth> loadOAuth2AuthByKey(String cacheKey) {
        // The chain runs in three steps: resolve the IDP from the key, create the provider, then
        // load its JWK keys. A malformed key throws from getIdentityProvider before the
        // exceptionally handler is attached, so that error escapes synchronously.
        return getIdentityProvider(cacheKey)
                .thenComposeAsync(identityProvider -> createOidcOauthProvider(identityProvider)
                                .thenComposeAsync(this::loadJwkKeys, executor),
                        executor)
                .exceptionally(ex -> {
                    // Any asynchronous failure is logged, and the future completes normally with
                    // null instead of exceptionally.
                    log.error("Could not load OAuth2Auth from loadingCache for key: {}", cacheKey, ex);
                    return null;
                });
    }

    /**
     * Load OAuth2TokenValidator by Key.
     *
     * @param cacheKey is <TenantId>:<IdentityProviderId>:<Version>
     */
    @VisibleForTesting
    CompletableFuture<VertxOAuth2TokenValidator> loadOAuth2ValidatorByKey(String cacheKey) {
        // loadJwkKeys is applied to a freshly built validator. Its result is cast back to
        // VertxOAuth2TokenValidator so the future matches the cache's element type.
        return getIdentityProvider(cacheKey)
                .thenComposeAsync(identityProvider -> loadJwkKeys(
                                createOauth2TokenValidator(identityProvider))
                                .thenApply(VertxOAuth2TokenValidator.class::cast),
                        executor)
                .exceptionally(ex -> {
                    // As in the OAuth2Auth loader, a failure is logged and turned into a null
                    // result rather than an exceptional completion.
                    log.error("Failed to load OAuth2TokenValidator from loadingCache for key: {}", cacheKey, ex);
                    return null;
                });
    }

    /**
     * The method parses the given cache key which is in the format <TenantId>:<IdentityProviderId>:<Version>
     * and creates UUID identityProviderId
     * Calls the getActiveIdentityProviders api and filters by identityProviderId
     *
     * @param cacheKey is <TenantId>:<IdentityProviderId>:<Version>
     */
    private CompletableFuture<IdentityProvider> getIdentityProvider(String cacheKey) {
        // For a key like "acme:<uuid>:4" the split yields three parts. Only the tenant and the IDP
        // id are read; the version takes no part in the lookup.
        final String[] cacheKeyParts = cacheKey.split(":");
        if (cacheKeyParts == null || cacheKeyParts.length < 2) {
            throw new IllegalArgumentException("Invalid cache key provided");
        }
        final String tenantId = cacheKeyParts[0];
        // UUID.fromString throws IllegalArgumentException if the second part is not a UUID, so an
        // invalid id also fails synchronously.
        final UUID idpId = UUID.fromString(cacheKeyParts[1]);
        // Fetches every active IDP of the tenant and keeps the first one whose id matches. The IDP
        // loaded is whatever is active now, whatever version the key names.
        return identityProviderService.getActiveIdentityProviders(tenantId)
                .thenApplyAsync(activeIdps -> activeIdps.getIdentityProviders().stream()
                                .filter(idp -> idp.getIdpId().equals(idpId))
                                .findFirst()
                                .orElseThrow(() -> {
                                    // No active IDP with this id turns the future into a failed
                                    // one, which the loaders' exceptionally handlers then log.
                                    log.error("Identity Provider not found: {}", idpId);
                                    return new OidcAuthenticationException("Identity Provider not found");
                                }),
                        executor);
    }

    /**
     * Generates the cache key which consists of TenantId, IdpId and Version
     *
     * @param identityProvider IDP configured in the tenant
     */
    private String getCacheKey(IdentityProvider identityProvider) {
        // For tenant "acme", IDP id X and version 3 this gives "acme:X:3". The loaders read this
        // same shape back in getIdentityProvider.
        return identityProvider.getTenantId() + ":" +
                identityProvider.getIdpId() + ":" +
                identityProvider.getVersion();
    }

    private JsonObject buildAuthorizeQueryParameters(String loginContextUuid,
                                                     String redirectUri,
                                                     Optional<String> orgIdOptional,
                                                     IdentityProvider identityProvider) {
        // NOTE: The Login Context Id is used both as the `state` parameter and as the nonce.
        OidcAuthorizeParamBuilder oidcAuthorizeParamBuilder = new OidcAuthorizeParamBuilder()
                .withRedirectUri(redirectUri)
                .withState(loginContextUuid)
                .withNonce(loginContextUuid)
                .withScope(getScope(identityProvider));

        // Extra authorize parameters come from the IDP's OIDC profile. A null or empty map adds
        // nothing.
        Map<String, String> authorizeParams = identityProvider.getIdpOidcProfile().getAuthorizeParams();

        if (MapUtils.isNotEmpty(authorizeParams)) {
            for (Map.Entry<String, String> authParam : authorizeParams.entrySet()) {
                oidcAuthorizeParamBuilder = oidcAuthorizeParamBuilder.withParameter(authParam.getKey(), authParam.getValue());
            }
        }

        // The orgId parameter is sent only when the caller supplies one.
        if (orgIdOptional.isPresent()) {
            oidcAuthorizeParamBuilder = oidcAuthorizeParamBuilder.withParameter("orgId", orgIdOptional.get());
        }

        return oidcAuthorizeParamBuilder.build();
    }

    private String getScope(IdentityProvider identityProvider) {
        // Asks the discovery data for scopes_supported. Any failure falls back to
        // OIDC_DEFAULT_SCOPES, so getScope itself never fails because of the fetch.
        CompletableFuture<List<String>> scopesSupported = oidcConfigurationService.
                fetchOidcConfiguration(identityProvider).
                thenApply(OidcConfiguration::getScopesSupported).
                exceptionally(ex -> OIDC_DEFAULT_SCOPES);

        // join blocks the calling thread until the configuration is fetched. authorize therefore
        // calls this on the executor, not on the caller's thread.
        List<String> scopes = scopesSupported.join();
        // A null or empty supported list also falls back to the defaults, copied into an
        // ArrayList.
        if (CollectionUtils.isEmpty(scopes)) {
            scopes = new ArrayList<>(OIDC_DEFAULT_SCOPES);
        }

        // Keeps only openid, profile, email and groups, in the IDP's own order. For example,
        // supported [openid, offline_access, email, groups] gives "openid email groups". When the
        // fetch failed, scopes is the shared OIDC_DEFAULT_SCOPES list, and retainAll removes
        // nothing from it because every default is allowed.
        scopes.retainAll(OIDC_SCOPES_WITH_GROUPS);
        return String.join(" ", scopes);
    }

    /**
     * Drops every cached OAuth2Auth, so the next request loads a new one through
     * loadOAuth2AuthByKey. The token validator cache is left untouched.
     */
    @Override
    protected void onProxySettingsChanged() {
        tenantOAuth2AuthCacheService.invalidateAllEntries();
    }

    /**
     * This method check whether JWT tokens which are sent by the external IDP on Behalf the user are proper.
     * In order to validate a JWT token, a signature must be validated
     * @param identityProvider is used to get a JWK key to validate a signature
     * @param responseString as JSON string input
     * @return A user with sign validated ID token and access token.
     * @throws OidcAuthenticationException when validation is failed.
     */
    public CompletableFuture<User> redeemOidcTokensFromTokenExchangeResponse(
            IdentityProvider identityProvider, String responseString) {

        // If the cache already contains a mapping for the key, it is returned
        return loadOauth2TokenValidator(identityProvider).thenApply(
                tokenValidator -> {
                    // Parsing the response string happens inside the try, so malformed JSON is
                    // wrapped the same way as a failed token validation.
                    try {
                        User oauth2User = tokenValidator.createUserFromResponse(new JsonObject(responseString), true);
                        log.debug("Validated tokens provided in response string");
                        return oauth2User;
                    } catch (Exception ex) {
                        log.warn("Tokens provided in response string failed validation", ex);
                        // Throwing inside thenApply completes the returned future exceptionally,
                        // with this exception as the cause.
                        throw new OidcAuthenticationException("Validation of ID token and access token failed", ex);
                    }
                });
    }

}
