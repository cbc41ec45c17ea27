/*
 * Handles an OAuth2 / OpenID Connect authorize request from start to finish and yields the
 * redirect URL together with the authorization result. authorize looks up the client, then runs a
 * fixed asynchronous chain on the injected executor: scope narrowing, the federation failure
 * check, acr handling, PKCE validation, OIDC resource lookup, request validation, policy,
 * entitlement and consent checks. processAuthorizationRequest then issues a code and/or tokens,
 * and buildRedirectResponse encodes them into the redirect. The AuthorizeRequest is shared mutable
 * state: early stages write flow type, scopes, acr values and resource UUID into it and later
 * stages read them, so the stage order matters. Any stage that throws or fails completes the
 * returned future exceptionally, and the later stages are skipped.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.collect.Lists;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.cache.CacheUtils;
import com.vmware.vidm.accesscontrol.config.TenantConfigProvider;
import com.vmware.vidm.accesscontrol.exceptions.ResourceNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.SubscriptionNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AccessDeniedException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UserGrantRequiredException;
import com.vmware.vidm.accesscontrol.model.AuthorizationResult;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequest;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2FlowType;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.TokenType;
import com.vmware.vidm.accesscontrol.operations.CatalogServiceStopGapOperations;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserSubscription;
import com.vmware.vidm.accesscontrol.telemetry.TelemetryCollector;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenConfigurationProperties;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.tokengranter.TokenFingerprintMetadata;
import com.vmware.vidm.accesscontrol.util.OAuth2FlowUtil;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.util.RedirectUrlBuilder;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.accesscontrol.validation.AuthorizeRequestValidator;
import com.vmware.vidm.accesscontrol.validation.PKCEQueryParameterValidator;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.IFederationService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * Keeps no per-request state in fields; each call carries its own request and context objects, so
 * one instance serves concurrent authorize calls.
 */
@Service
public class AuthorizeService {

    private static final Logger log = LoggerFactory.getLogger(AuthorizeService.class);

    /**
     * Query parameter names written into the redirect URL; TOKEN and ID_TOKEN are also matched
     * against the response type to decide which token types the client context requires.
     */
    private static final String CODE_PARAM_KEY = "code";
    public static final String EXPIRES_IN = "expires_in";
    public static final String STATE = "state";
    public static final String NONCE = "nonce";
    public static final String TOKEN_TYPE = "token_type";
    public static final String TOKEN = "token";
    public static final String ID_TOKEN = "id_token";
    public static final String ACCESS_TOKEN = "access_token";

    private OAuth2ClientService oAuth2ClientService;
    private OAuth2AuthorizationCodeService oAuth2AuthorizationCodeService;
    private PolicyResolverService policyResolverService;
    private OIDCClientsCacheService oidcClientsCacheService;
    private CatalogServiceStopGapOperations catalogServiceOperations;
    private ServiceConfigProperties serviceConfigProperties;
    private LoginHintService loginHintService;
    private AuditService auditService;
    private TokenService tokenService;
    private ExternalTokenService externalTokenService;
    private ContextPassingExecutor executor;
    private IFederationService loginFailureContextManager;
    private TenantConfigProvider tenantConfigProvider;
    private TestLoginTokenConfigurationProperties testLoginTokenConfigurationProperties;
    private final TelemetryCollector telemetryCollector;

    /**
     * Every scope name this service recognises; requested scopes outside this list are dropped
     * before the check against the client's assigned scopes.
     */
    private static final List<String> ALL_SCOPES = Lists.newArrayList(
            Scope.USER.toString(),
            Scope.ADMIN.toString(),
            Scope.OPENID.toString(),
            Scope.DEVICEPOLICY.toString(),
            Scope.OPERATOR.toString(),
            Scope.SYSTEM.toString(),
            Scope.NAPPS.toString(),
            Scope.GROUP.toString(),
            Scope.EMAIL.toString(),
            Scope.PROFILE.toString()
    );


    /**
     * Spring injects all collaborators; the executor is the qualified business-operations executor
     * that runs every async stage in this class.
     */
    @Autowired
    public AuthorizeService(OAuth2ClientService oAuth2ClientService,
                            OAuth2AuthorizationCodeService oAuth2AuthorizationCodeService,
                            PolicyResolverService policyResolverService,
                            OIDCClientsCacheService oidcClientsCacheService,
                            ServiceConfigProperties serviceConfigProperties,
                            CatalogServiceStopGapOperations catalogServiceOperations,
                            LoginHintService loginHintService,
                            AuditService auditService,
                            TokenService tokenService,
                            TenantConfigProvider tenantConfigProvider,
                            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                            ExternalTokenService externalTokenService,
                            final TelemetryCollector telemetryCollector,
                            IFederationService loginFailureContextManager,
                            final TestLoginTokenConfigurationProperties testLoginTokenConfigurationProperties) {
        this.oAuth2ClientService = oAuth2ClientService;
        this.oAuth2AuthorizationCodeService = oAuth2AuthorizationCodeService;
        this.policyResolverService = policyResolverService;
        this.oidcClientsCacheService = oidcClientsCacheService;
        this.serviceConfigProperties = serviceConfigProperties;
        this.catalogServiceOperations = catalogServiceOperations;
        this.loginHintService = loginHintService;
        this.auditService = auditService;
        this.tokenService = tokenService;
        this.executor = executor;
        this.telemetryCollector = telemetryCollector;
        this.loginFailureContextManager = loginFailureContextManager;
        this.tenantConfigProvider = tenantConfigProvider;
        this.externalTokenService = externalTokenService;
        this.testLoginTokenConfigurationProperties = testLoginTokenConfigurationProperties;
    }

    /**
     * @return Pair of redirect url and authorization result.
     */
    public CompletableFuture<Pair<String, AuthorizationResult>> authorize(AuthorizeRequestContext authorizeRequestContext,
                                                                          AuthorizeRequest authorizeRequest) {

        // Resolves the client by id across the tenant hierarchy; if this lookup fails, none of the
        // later stages run and the returned future fails with that error.
        return oAuth2ClientService.getOAuth2ClientInTenantHierarchy(authorizeRequest.getTenantId(), authorizeRequest.getClientId())
                .thenApplyAsync(oAuth2Client -> {
                    // The flow type is derived from response_type and stored on the request first,
                    // because the PKCE, code, token and redirect steps all branch on it.
                    OAuth2FlowType flowType = OAuth2FlowUtil.getOAuthFlowType(authorizeRequest.getResponseType());
                    authorizeRequest.withFlowType(flowType);
                    // Copies the client's return-failure-response-on-access-denied setting onto
                    // the request, so code that handles a failure can read it from the request
                    // alone.
                    authorizeRequest.withReturnFailureResponse(oAuth2Client.isReturnFailureResponseOnAccessDenied());
                    // Narrows the request's scopes in place; its returned future is already
                    // complete, so not waiting on it loses nothing.
                    validRequestedAuthorizeRequestsScope(authorizeRequest, oAuth2Client);
                    return oAuth2Client;
                }, executor).thenComposeAsync(oAuth2Client -> oAuth2ClientService.setPublicClientFlagInfo(oAuth2Client), executor)
                .thenComposeAsync(oAuth2Client -> returnToClientWhenFailureContextIsPresent(oAuth2Client, authorizeRequest), executor)
                .thenComposeAsync(oAuth2Client -> shouldHonourAuthenticationContextReferenceForAuthorize(oAuth2Client, authorizeRequest), executor)
                .thenComposeAsync(oAuth2Client -> checkPKCEFeatureEnabledForTenantAndPerformValidation(oAuth2Client, authorizeRequest), executor)
                .thenComposeAsync(oAuth2Client -> {
                    // Only OIDC clients look up a resource UUID; when none is found the request's
                    // resource UUID is not set here, and the entitlement check further down is
                    // skipped for a null UUID.
                    if(oAuth2Client.getIsOIDCClient()) {
                        return getResourceUuid(authorizeRequest.getTenantId(), oAuth2Client)
                                .thenAccept(optionalResourceUUID ->
                                        optionalResourceUUID.ifPresent(authorizeRequest::withResourceUuid))
                                .thenApply(ignored -> oAuth2Client);
                    }
                    else {
                        return CompletableFuture.completedFuture(oAuth2Client);
                    }
                }, executor)
                .thenComposeAsync(oAuth2Client -> new AuthorizeRequestValidator(
                                executor, authorizeRequest, oAuth2Client, authorizeRequestContext.getToken())
                                .validate(),
                        executor)
                .thenComposeAsync(oAuth2Client -> handleIfSuiteTokenOfDifferentUser(authorizeRequestContext, authorizeRequest, oAuth2Client), executor)
                .thenComposeAsync(oAuth2Client -> resolvePolicy(authorizeRequestContext, authorizeRequest)
                        .thenComposeAsync(ignored -> {
                            // Entitlement is checked only for OIDC clients whose catalog resource
                            // was found; the token subject must be a UUID string, otherwise
                            // UUID.fromString throws and the chain fails.
                            if (oAuth2Client.getIsOIDCClient() && authorizeRequest.getResourceUuid() != null) {
                                return checkUserEntitlement(authorizeRequest.getTenantId(),
                                        UUID.fromString(authorizeRequestContext.getToken().getSubject()),
                                        authorizeRequest.getResourceUuid());
                            }
                            return CompletableFuture.completedFuture(null);
                        }, executor)
                        .thenAcceptAsync(ignored -> {
                            // Consent is required when the client displays a consent page, the
                            // caller has not asked to skip the grant page and the request is not
                            // yet granted; the exception fails the future before any code or token
                            // is issued.
                            if (Boolean.TRUE.equals(oAuth2Client.isDisplayUserConsent()
                                    && !authorizeRequestContext.isSkipGrantPage())
                                    && Boolean.TRUE.equals(!authorizeRequest.isGranted())) {
                                log.info("User grant required.");
                                throw new UserGrantRequiredException();
                            }
                        }, executor)
                        .thenAcceptAsync(ignored -> {
                            // Requests from the test-login PKCE client are counted as attempts
                            // here, before anything is issued, so failed attempts are counted too.
                            if (oAuth2Client.getClientId().equals(testLoginTokenConfigurationProperties.getPkceClientId())) {
                                telemetryCollector.incrementTotalCountOfTestLoginAttempts();
                            }
                        }, executor)
                        .thenComposeAsync(ignored -> processAuthorizationRequest(authorizeRequestContext,
                                authorizeRequest, oAuth2Client), executor)
                        .thenApplyAsync(authorizationResult -> {
                            log.info("Redirect URL generated for OAuth2 authorization request");
                            // Turns the issued code and tokens into the redirect URL; the pair
                            // keeps the raw result next to it.
                            return buildRedirectResponse(authorizeRequest, oAuth2Client, authorizationResult);
                        }, executor)
                        .thenApplyAsync(authorizationResult -> {
                            // Runs only after the redirect was built: the test-login client counts
                            // as a successful test login and every other client as a normal login,
                            // so no success is counted in both.
                            if (oAuth2Client.getClientId().equals(testLoginTokenConfigurationProperties.getPkceClientId())) {
                                telemetryCollector.incrementTotalCountOfSuccessfulTestLogins();
                            } else {
                                telemetryCollector.incrementTotalCountOfLogin();
                            }
                            return authorizationResult;
                        }, executor), executor);

    }

    /**
     * Validates PKCE query parameters; the org flag is forced to true when the service enforces
     * PKCE for everyone and is otherwise read from the tenant config key orgEnablePKCESupport.
     */
    private CompletionStage<OAuth2Client> checkPKCEFeatureEnabledForTenantAndPerformValidation(
                                                        OAuth2Client oAuth2Client, AuthorizeRequest authorizeRequest) {
        // true + "" gives the string "true", so both branches produce a config string and share
        // one parsing path.
        CompletableFuture<String> orgEnabled = oAuth2ClientService.isPkceEnforced() ? CompletableFuture.completedFuture(true + "") :
                tenantConfigProvider.fetchTenantConfig(authorizeRequest.getTenantId(),
                        "orgEnablePKCESupport");
        return orgEnabled.thenApplyAsync(configValue -> {
            // Boolean.parseBoolean yields true only for "true" in any letter case; a null or any
            // other value means PKCE is not enabled for the org.
            Boolean orgPKCEEnabled = Boolean.parseBoolean(configValue);
            PKCEQueryParameterValidator pkceQueryParameterValidator = new PKCEQueryParameterValidator(authorizeRequest, oAuth2Client,
                    orgPKCEEnabled);
            // Throws, failing the chain, when the PKCE parameters do not meet the rules for this
            // client and org flag; otherwise the client passes on unchanged.
            pkceQueryParameterValidator.validateAuthorizePKCEQueryParameters();
            return oAuth2Client;
        }, executor);
    }

    /**
     * Invalid scopes in the authorize request do not cause an error. Only the known scopes of the
     * requested list that are also assigned to the client are kept. If none of the requested scopes is
     * known and assigned, or if no scope is requested, the client assigned scopes are used instead.
     *
     * @param authorizeRequest : parsed request object from authorize request
     * @param oAuth2Client : oAuth client from tenants hierarchy
     */
    private CompletableFuture<Void> validRequestedAuthorizeRequestsScope(AuthorizeRequest authorizeRequest,
                                                                         OAuth2Client oAuth2Client) {
        log.info("Requested scopes : {}, client scopes : {}", authorizeRequest.getScope(), oAuth2Client.getScopes());
        // Example: requesting the user and admin scopes plus an unknown "x", with the client
        // assigned user and email, keeps just user: "x" is not a known scope and admin is not
        // assigned. Requesting only "x" falls back to user and email.
        if (CollectionUtils.isEmpty(authorizeRequest.getScope())) {
            // no scopes requested, use the client assigned scopes.
            authorizeRequest.withScope(oAuth2Client.scopes());
            return CompletableFuture.completedFuture(null);
        }
        // keep only the known scopes of the requested list that are assigned to the client.
        List<String> validRequestedScopes = authorizeRequest.getScope().stream()
                .filter(ALL_SCOPES::contains)
                .filter(scope -> oAuth2Client.scopes() != null && oAuth2Client.scopes().contains(scope))
                .toList();
        if (CollectionUtils.isEmpty(validRequestedScopes)) {
            // no known assigned scope requested, use the client assigned scopes.
            authorizeRequest.withScope(oAuth2Client.scopes());
        } else {
            // set the valid requested scopes as final scopes to be granted
            authorizeRequest.withScope(validRequestedScopes);
        }
        return CompletableFuture.completedFuture(null);
    }


    /**
     * Delegates to the login-hint service with the request and its context; a failure there fails
     * the chain, otherwise its result is dropped and the same client is passed on.
     */
    private CompletableFuture<OAuth2Client> handleIfSuiteTokenOfDifferentUser(AuthorizeRequestContext authorizeRequestContext, AuthorizeRequest authorizeRequest, OAuth2Client oAuth2Client) {
        return loginHintService.handleIfSuiteTokenOfDifferentUser(authorizeRequestContext, authorizeRequest)
                .thenCompose(none -> CompletableFuture.completedFuture(oAuth2Client));

    }

    /**
     * A request carrying a failure-context id is checked against the federation service before
     * acr, PKCE, validation and policy run.
     */
    private CompletableFuture<OAuth2Client> returnToClientWhenFailureContextIsPresent(OAuth2Client oAuth2Client, AuthorizeRequest authorizeRequest) {
        if (authorizeRequest.getFailureContextId() != null) {
            log.info("Failure context present in request: {}", authorizeRequest.getFailureContextId());
            return loginFailureContextManager.getLoginFailureContext(authorizeRequest.getTenantId(), authorizeRequest.getFailureContextId())
                    .handleAsync((context, e) -> {
                        if (context != null) {
                            log.warn("Federation returned error:{} description:{}", context.getDenyReasonCode(), context.getCustomErrorMessage());
                            // a failure reported by federation denies access
                            throw new AccessDeniedException();
                        } else {
                             Throwable throwable = ExceptionUtils.cleanse(e);
                             log.error("Failed to get login failure context.", throwable);
                        }
                        return oAuth2Client;
                    }, executor);
        } else {
            return CompletableFuture.completedFuture(oAuth2Client);
        }

    }

    /**
     * Decides whether acr_values survive. With blank acr values nothing is fetched. Otherwise the
     * tenant key orgForceAuthWithAuthenticationContextEnabled keeps them when it is blank or
     * "true", and clears them for any other value, such as "false" or "no".
     */
    private CompletableFuture<OAuth2Client> shouldHonourAuthenticationContextReferenceForAuthorize(final OAuth2Client oAuth2Client,
                                                                                                   final AuthorizeRequest authorizeRequest) {
        // Honour acr values only if they are present.
        if (StringUtils.isNotBlank(authorizeRequest.getAcrValues())) {
            return tenantConfigProvider.fetchTenantConfig(authorizeRequest.getTenantId(),
                    "orgForceAuthWithAuthenticationContextEnabled")
                    .thenApplyAsync(configValue -> {
                        log.info("tenantId : {}, clientId : {}, configValue : {}", authorizeRequest.getTenantId(), authorizeRequest.getClientId(), configValue);
                        if (StringUtils.isBlank(configValue)) {
                            // no config value, keep the acr values
                            return oAuth2Client;
                        }
                        boolean forceAuthnEnabled = Boolean.parseBoolean(configValue);
                        // If it is not enabled, set acrValues to null.
                        if (!forceAuthnEnabled) {
                            log.info("ForceAuthn Disabled for tenant {} not honouring the acr values", authorizeRequest.getTenantId());
                            // Clearing them here matters because resolvePolicy and the user
                            // authentication context both read acr values from this request later.
                            authorizeRequest.setAcrValues(null);
                        }
                        return oAuth2Client;
                    }, executor);
        }
        return CompletableFuture.completedFuture(oAuth2Client);
    }

    /**
     * Calls the policy resolver only when the context flags a policy check; a null flag counts as
     * not required. It runs after validation and before entitlement, using the resource UUID and
     * acr values set by earlier stages.
     */
    private CompletableFuture<Void> resolvePolicy(AuthorizeRequestContext authorizeRequestContext,
                                                  AuthorizeRequest authorizeRequest) {
        if (Boolean.TRUE.equals(authorizeRequestContext.isPolicyCheckRequired())) {
            return policyResolverService.resolveAccessPolicy(
                    authorizeRequest.getTenantId(),
                    authorizeRequest.getResourceUuid(),
                    authorizeRequest.getAcrValues(),
                    authorizeRequestContext);
        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Both issuing steps fill one AuthorizationResult; the code step runs first and the token step
     * second, and the result is returned only once both have finished.
     */
    private CompletableFuture<AuthorizationResult> processAuthorizationRequest(AuthorizeRequestContext authorizeRequestContext,
                                                                               AuthorizeRequest authorizeRequest,
                                                                               OAuth2Client oAuth2Client) {
        // Created once and filled in by the steps below; if the flow type matches neither the code
        // branch nor the token branch, it comes back with nothing set.
        AuthorizationResult authorizationResult = new AuthorizationResult();
        return getOAuth2AuthenticationContext(authorizeRequestContext, authorizeRequest, oAuth2Client)
                .thenComposeAsync(
                        oAuth2AuthenticationContext ->
                                // Authorization code can co-exist with other flows and cannot be processed inside if-else
                                generateAuthorizationCode(authorizeRequest,
                                        authorizeRequestContext, oAuth2AuthenticationContext, authorizationResult)
                                        .thenComposeAsync(ignored ->
                                                        generateOAuth2TokenIfRequested(authorizeRequest, oAuth2Client,
                                                                oAuth2AuthenticationContext, authorizationResult,
                                                                getTokenFingerprintMetadata(authorizeRequestContext,
                                                                        oAuth2Client)),
                                                executor),
                        executor)
                .thenApply(ignored -> authorizationResult);
    }

    /**
     * Collects the request IP, the user agent and the client's fingerprint network range into the
     * metadata handed to token generation.
     */
    protected TokenFingerprintMetadata getTokenFingerprintMetadata(
            AuthorizeRequestContext authorizeRequestContext,
            OAuth2Client oAuth2Client) {
        return new TokenFingerprintMetadata()
                .withIpAddress(authorizeRequestContext.getRequestIp())
                .withUserAgent(authorizeRequestContext.getUserAgent())
                .withOrgNetworkId(oAuth2Client.getFingerprintNetworkRange());
    }

    /**
     * Only implicit and hybrid flows get tokens here; the authorization flow stops after the code
     * step, with no token in the result.
     */
    private CompletableFuture<Void> generateOAuth2TokenIfRequested(AuthorizeRequest authorizeRequest,
                                                                   OAuth2Client oAuth2Client,
                                                                   OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                                   AuthorizationResult authorizationResult,
                                                                   TokenFingerprintMetadata tokenFingerprintMetadata) {
        if (OAuth2FlowType.IMPLICIT.equals(authorizeRequest.getFlowType())
                || OAuth2FlowType.HYBRID.equals(authorizeRequest.getFlowType())) {
            // The client context was built from this request's scopes, so both inputs to the
            // effective scopes reflect the list narrowed at the start of authorize.
            List<String> effectiveScopes = TokenUtil.getEffectiveScopes(authorizeRequest.getScope(), oAuth2AuthenticationContext.getoAuth2ClientAuthenticationContext().getScopes());
            // add the openid scope to the user claims when it is effective
            if(effectiveScopes.contains(Scope.OPENID.toString())) {
                // Mutates the user's token claims in place, so the token service sees the openid
                // scope in the same context object it receives.
                TokenUtil.addOpenIdScopeToUserContext(oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext().getUserTokenClaims());
            }
            // These tokens are issued with the AUTHORIZATION_CODE grant type, the same grant type
            // set in the scope context.
            return tokenService.generateOAuth2Token(GrantType.AUTHORIZATION_CODE,
                    authorizeRequest.getTenantId(),
                    oAuth2Client,
                    oAuth2AuthenticationContext, authorizeRequest.getTenantUriNormalizer(), tokenFingerprintMetadata)
                    .thenAccept(oAuth2Token -> authorizationResult
                            .withAccessToken(oAuth2Token.getAccessToken())
                            .withTokenType(oAuth2Token.getTokenType())
                            .withExpiresIn(String.valueOf(oAuth2Token.getExpiresIn()))
                            .withIdToken(oAuth2Token.getIdToken()));
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Authorization and hybrid flows get a code. It is stored both in the result, for the
     * redirect, and in the user authentication context, which the token step of a hybrid flow
     * receives next.
     */
    private CompletableFuture<Void> generateAuthorizationCode(AuthorizeRequest authorizeRequest,
                                                              AuthorizeRequestContext authorizeRequestContext,
                                                              OAuth2AuthenticationContext oAuth2AuthenticationContext,
                                                              AuthorizationResult authorizationResult) {
        if (OAuth2FlowType.AUTHORIZATION.equals(authorizeRequest.getFlowType())
                || OAuth2FlowType.HYBRID.equals(authorizeRequest.getFlowType())) {
            return oAuth2AuthorizationCodeService
                    .generateAuthorizationCode(authorizeRequest.getTenantId(),
                                               authorizeRequest.getClientId(),
                                               authorizeRequestContext.getRequestIdOptional(),
                                               oAuth2AuthenticationContext)
                    .thenAccept(authorizationCode -> {
                        authorizationResult.withCode(authorizationCode);
                        oAuth2AuthenticationContext.getoAuth2UserAuthenticationContext().setAuthorizationCode(authorizationCode);
                    });

        } else {
            return CompletableFuture.completedFuture(null);
        }
    }

    /**
     * Finds the catalog resource UUID of an OIDC client, reading the cache first and falling back
     * to the catalog service on a miss.
     */
    private CompletableFuture<Optional<UUID>> getResourceUuid(String tenantId, OAuth2Client client) {
        String cacheKey  = CacheUtils.getOidcClientKey(tenantId, client.getUuid());
        // A cache read failure is turned into an empty result, so the catalog lookup still runs
        // instead of the chain failing.
        return oidcClientsCacheService.getResourceUuid(cacheKey).exceptionally(e -> {
            log.warn("Did not find the resource Uuid for tenant {} and client Uuid {} in cache. " +
                    "Invoking an API call to get Resource info from SAAS"
                    , tenantId, client.getUuid(), ExceptionUtils.cleanse(e));
            return Optional.empty();
        }).thenComposeAsync(cachedResourceUuid -> {
            if (cachedResourceUuid.isPresent()) {
                return CompletableFuture.completedFuture(cachedResourceUuid);
            } else {
                // On a cache miss the catalog is queried, and the found UUID is cached with the
                // configured time to live; the UUID is returned even if caching fails.
                return catalogServiceOperations.getOidcResourceUuid(tenantId, client.getClientId())
                        .thenComposeAsync(fetchedUuid ->
                                addToCacheBeforeReturningResult(fetchedUuid, cacheKey)
                                        .thenApply(none -> Optional.of(fetchedUuid)), executor)
                        .exceptionally(e -> {
                            Throwable throwable = ExceptionUtils.cleanseTop(e);
                            // A missing catalog resource is not an error: the client is then
                            // handled like a non-OIDC client, with no resource UUID and no
                            // entitlement check. Any other failure becomes
                            // ServiceCommunicationException and fails the authorize chain.
                            if (throwable instanceof ResourceNotFoundException) {
                                log.warn("No OIDC app found for client {}. Considering this as normal client.", client.getClientId());
                                return Optional.empty();
                            }
                            log.error("Failed to get resource for OIDC app. client: {}",
                                    client.getClientId(), throwable);
                            throw new ServiceCommunicationException(e);
                        });

            }
        },executor);
    }

    /**
     * A failed cache write is logged and mapped to an empty Optional, so it does not fail the
     * lookup; the caller above returns its own Optional regardless.
     */
    private CompletableFuture<Optional<UUID>> addToCacheBeforeReturningResult(UUID resourceUuid, String cacheKey) {
        return oidcClientsCacheService
                .putResourceUuid(cacheKey, resourceUuid, serviceConfigProperties.getCachedOIDCResouceUuidTimeToLiveInSeconds())
                .thenApply(ignored -> Optional.of(resourceUuid))
                .exceptionally(e -> {
                    log.warn("Could not save the OIDC resource UUID to the cache", e);
                    return Optional.empty();
                });
    }

    /**
     * Looks up and activates the user's subscription to the OIDC resource. A missing subscription
     * becomes InvalidRequestException and any other error ServiceCommunicationException, and both
     * fail the chain before the consent and issuing steps.
     */
    private CompletableFuture<UserSubscription> checkUserEntitlement(String tenantId, UUID userUuid, UUID resourceUuid) {
        return catalogServiceOperations.lookupAndActivateSubscription(tenantId, userUuid, resourceUuid)
                .exceptionally(e -> {
                    Throwable throwable = ExceptionUtils.cleanseTop(e);
                    if (throwable instanceof SubscriptionNotFoundException) {
                        log.warn("User {} not entitled to OIDC app {}", userUuid, resourceUuid);
                        throw new InvalidRequestException(throwable.getMessage(), throwable);
                    } else {
                        log.warn("Error communicating with catalog : {}", e.getLocalizedMessage());
                        throw new ServiceCommunicationException(e);
                    }
                });
    }

    /**
     * Adds only the pieces that were issued and writes one audit entry per piece, so a hybrid
     * result with a code, an access token and an ID token yields three audit entries. The builder
     * is created for the request's flow type.
     */
    private Pair<String, AuthorizationResult> buildRedirectResponse(AuthorizeRequest authorizeRequest,
                                                                    OAuth2Client oAuth2Client,
                                                                    AuthorizationResult authorizationResult) {
        OAuth2FlowType oAuthFlowType = authorizeRequest.getFlowType();
        RedirectUrlBuilder redirectUrlBuilder = RedirectUrlBuilder.aRedirectUriBuilder(authorizeRequest.getRedirectUri(),
                oAuthFlowType);
        if (StringUtils.isNotEmpty(authorizationResult.getCode())) {
            redirectUrlBuilder.addQueryParam(CODE_PARAM_KEY, authorizationResult.getCode());
            auditService.auditAuthorize(authorizeRequest, oAuth2Client, "Redirect URL generated for OAuth2 authorization request.");
        }
        if (StringUtils.isNotEmpty(authorizationResult.getAccessToken())) {
            redirectUrlBuilder.addQueryParam(ACCESS_TOKEN, authorizationResult.getAccessToken());
            // Token type and expiry are added only together with an access token.
            redirectUrlBuilder.addQueryParam(TOKEN_TYPE, authorizationResult.getTokenType());
            redirectUrlBuilder.addQueryParam(EXPIRES_IN, authorizationResult.getExpiresIn());
            auditService.auditAuthorize(authorizeRequest, oAuth2Client, "OAuth2 access token issued.");
        }
        if (StringUtils.isNotEmpty(authorizationResult.getIdToken())) {
            redirectUrlBuilder.addQueryParam(ID_TOKEN, authorizationResult.getIdToken());
            auditService.auditAuthorize(authorizeRequest, oAuth2Client, "ID Token issued.");
        }
        // State and nonce are added on every response, decoded from the encoded form kept on the
        // request.
        redirectUrlBuilder.addQueryParam(STATE,
                OAuth2FlowUtil.getDecodedString(authorizeRequest.getEncodedState()));
        redirectUrlBuilder.addQueryParam(NONCE,
                OAuth2FlowUtil.getDecodedString(authorizeRequest.getEncodedNonce()));
        return Pair.of(redirectUrlBuilder.build(), authorizationResult);
    }

    /**
     * Builds the full authentication context: the user part from the caller's token, the client
     * part from the request and client, plus the request and scope contexts. It runs after the
     * consent check, so it sees the final scopes and acr values.
     */
    private CompletableFuture<OAuth2AuthenticationContext> getOAuth2AuthenticationContext(AuthorizeRequestContext authorizeRequestContext,
                                                                                          AuthorizeRequest authorizeRequest,
                                                                                          OAuth2Client oAuth2Client) {

        return getOAuth2UserAuthenticationContext(authorizeRequestContext, authorizeRequest)
                .thenApplyAsync(oAuth2UserAuthenticationContext -> {
                    OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = getOAuth2ClientAuthenticationContext(authorizeRequest, oAuth2Client);
                    OAuth2RequestContext oAuth2RequestContext = new OAuth2RequestContext()
                            .withSkipAddToken(authorizeRequestContext.isSkipAddToken());
                    return new OAuth2AuthenticationContext()
                            .withOAuth2ClientAuthenticationContext(oAuth2ClientAuthenticationContext)
                            .withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext)
                            .withOAuth2RequestContext(oAuth2RequestContext)
                            .withOAuth2ScopeContext(new OAuth2ScopeContext().withAuthorizeRequestScope(authorizeRequest.getScope()).withGrantType(
                                    GrantType.AUTHORIZATION_CODE));
                }, executor);
    }

    private OAuth2ClientAuthenticationContext getOAuth2ClientAuthenticationContext(AuthorizeRequest authorizeRequest, OAuth2Client oAuth2Client) {
        List<TokenType> requiredTokenTypes = new ArrayList<>();
        // The required token types come from the response type: finding ID_TOKEN adds
        // TokenType.ID_TOKEN and finding TOKEN adds TokenType.TOKEN; neither leaves the list
        // empty.
        if (authorizeRequest.getResponseType().contains(ID_TOKEN)) {
            requiredTokenTypes.add(TokenType.ID_TOKEN);
        }
        if (authorizeRequest.getResponseType().contains(TOKEN)) {
            requiredTokenTypes.add(TokenType.TOKEN);
        }

        return new OAuth2ClientAuthenticationContext()
                .withClientId(oAuth2Client.getClientId())
                .withRedirectUri(authorizeRequest.getRedirectUri())
                .withEncodedNonce(authorizeRequest.getEncodedNonce())
                .withScopes(authorizeRequest.getScope())
                .withDeviceRegistration(authorizeRequest.isDeviceRegistration())
                .withRequiredTokens(requiredTokenTypes)
                .withCodeChallenge(authorizeRequest.getCodeChallenge())
                .withCodeChallengeMethod(authorizeRequest.getCodeChallengeMethod())
                .withTokenOverflowThreshold(Optional.ofNullable(oAuth2Client.getTokenOverflowThreshold()).orElse(OAuth2Util.DEFAULT_TOKEN_OVERFLOW_THRESHOLD));
    }


    /**
     * Parses the caller's token into claims, then asks the external token service for the token
     * context, passing the optional ptcf claim, the tenant, the token id (jti) and the auth time.
     */
    private CompletableFuture<OAuth2UserAuthenticationContext> getOAuth2UserAuthenticationContext(AuthorizeRequestContext authorizeRequestContext,
                                                                                                  AuthorizeRequest authorizeRequest) {
        return CompletableFuture.supplyAsync(() -> TokenClaims.getTokenClaims(authorizeRequestContext.getToken()), executor)
                .thenApplyAsync(tokenClaims -> {
                    log.info("Authorize request token scope: {}", tokenClaims.getScope());
                    return tokenClaims;
                }, executor)
                .thenComposeAsync(tokenClaims -> externalTokenService.getTokenContextFromTokenService(Optional.ofNullable(tokenClaims.getClaims().get("ptcf")),
                                authorizeRequest.getTenantId(), tokenClaims.getJti(), tokenClaims.getAuthTime())
                        .thenApplyAsync(tokenContext -> new OAuth2UserAuthenticationContext()
                                .withTokenClaims(tokenClaims)
                                .withAcrValues(authorizeRequest.getAcrValues())
                                .withTokenContext(tokenContext), executor), executor);

    }
}
