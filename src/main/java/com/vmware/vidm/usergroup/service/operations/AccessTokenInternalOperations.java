/*
 * Issues OAuth2 tokens for HTTP token requests carried on a Vert.x routing context. Both public
 * entry points first build a ClientAuthorization from the client credentials on the shared
 * executor. They then resolve the tenant, assemble a TokenRequest, look up the OAuth2 client (or
 * use null), pass the client through OAuth2Util.validateClientSecretExpiration, and ask the
 * TokenGranter chosen for the grant type to issue a token, which oAuth2TokenMapper turns into
 * OAuth2TokenMedia. getAccessInternalToken hands that media back to its caller. getAccessToken
 * first rejects sensitive values sent only as query parameters; getToken then records telemetry,
 * writes the JSON response with optional CORS headers, and reports failures through the routing
 * context.
 */
package com.vmware.vidm.usergroup.service.operations;

import com.vmware.vidm.accesscontrol.AccessControlUriHelper;
import com.vmware.vidm.accesscontrol.CorsOriginsService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.TenantAliasService;
import com.vmware.vidm.accesscontrol.TokenGranter;
import com.vmware.vidm.accesscontrol.auth.token.OAuth2TokenMedia;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidClientException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.factory.OAuth2GrantFactory;
import com.vmware.vidm.accesscontrol.mapper.OAuth2TokenMapper;
import com.vmware.vidm.accesscontrol.metrics.ApiUseCase;
import com.vmware.vidm.accesscontrol.model.ClientAuthorization;
import com.vmware.vidm.accesscontrol.model.ClientType;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.telemetry.TelemetryCollector;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginTokenConfigurationProperties;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.util.TokenRequestBuilder;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.validations.utils.ValidationFlagsProvider;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * Spring bean whose supplyAsync call and every ...Async stage run on the executor qualified as
 * businessOperationsExecutor.
 */
@Component
public class AccessTokenInternalOperations {
    private static final Logger log = LoggerFactory.getLogger(AccessTokenInternalOperations.class);
    /**
     * Keys under which getToken stores the client id and the raw grant type string in
     * RequestContextThreadLocal for the log context.
     */
    private static final String MDC_CLIENT_ID = "clientId";
    private static final String MDC_GRANT_TYPE = "grantType";
    /**
     * Header names and value that setResponse adds only when the request's Origin matches a domain
     * of the client's redirect URI.
     */
    public static final String ACCESS_CONTROL_ALLOW_ORIGIN = "Access-Control-Allow-Origin";
    public static final String ACCESS_CONTROL_ALLOW_METHODS = "Access-Control-Allow-Methods";
    public static final String ACCESS_CONTROL_ALLOW_METHODS_POST = "POST, OPTIONS";
    /**
     * Client ids compared by publishTelemetryEventsPostCompletion to decide whether to count an
     * IdP token exchange or a standalone UI login.
     */
    private static final String TOKEN_EXCHANGE_INTERNAL_CLIENT_ID = "vidb_token_exchange_internal_client";
    private static final String STANDALONE_UI_LOGIN_INTERNAL_CLIENT_ID = "vidb_ui_internal_client";


    /**
     * Passed to supplyAsync and to every ...Async stage in this class.
     */
    private final ContextPassingExecutor executor;
    private final OAuth2GrantFactory oAuth2GrantFactory;
    private final OAuth2TokenMapper oAuth2TokenMapper;
    private final AccessControlUriHelper uriHelper;
    private final TenantAliasService tenantAliasService;
    private final OAuth2ClientService oAuth2ClientService;
    private final TelemetryCollector telemetryCollector;
    private final CorsOriginsService corsOriginsService;
    private final TestLoginTokenConfigurationProperties testLoginTokenConfigurationProperties;

    /**
     * Defaults to ONPREM. When it equals "CLOUD_CSP", ignoring case, getClientCompletableFuture
     * skips the client lookup and a null client flows through the rest of the chain.
     */
    @Value("${broker.executing.env:ONPREM}")
    private String brokerExecutingEnv;

    public AccessTokenInternalOperations(
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            OAuth2GrantFactory oAuth2GrantFactory,
            OAuth2TokenMapper oAuth2TokenMapper,
            AccessControlUriHelper uriHelper,
            TenantAliasService tenantAliasService,
            OAuth2ClientService oAuth2ClientService,
            TelemetryCollector telemetryCollector,
            CorsOriginsService corsOriginsService,
            TestLoginTokenConfigurationProperties testLoginTokenConfigurationProperties) {
        this.executor = executor;
        this.oAuth2GrantFactory = oAuth2GrantFactory;
        this.oAuth2TokenMapper = oAuth2TokenMapper;
        this.uriHelper = uriHelper;
        this.tenantAliasService = tenantAliasService;
        this.oAuth2ClientService = oAuth2ClientService;
        this.telemetryCollector = telemetryCollector;
        this.corsOriginsService = corsOriginsService;
        this.testLoginTokenConfigurationProperties = testLoginTokenConfigurationProperties;
    }

    /**
     * Issues a token with no Authorization header considered (null is passed) and an empty scope
     * list; no redirect URI, user, password or code is set. Unlike getAccessToken, it writes no
     * response, records no telemetry and has no error handling, so any failure, including an
     * unknown client, reaches the caller as an exceptionally completed future.
     */
    public CompletableFuture<OAuth2TokenMedia> getAccessInternalToken(
        RoutingContext routingContext,
        String tenantId,
        String clientId,
        String clientSecret,
        String grantType) {

        return fetchClientAuthorization(clientId, clientSecret, grantType, null)
                .thenComposeAsync(clientAuthorization -> {
                    // The alias-resolved tenant name goes only into the token request; the client
                    // lookup below receives tenantId as passed in.
                    final String resolvedTenantId = tenantAliasService.fetchTenantName(tenantId);
                    final TokenRequest tokenRequest = new TokenRequestBuilder (
                            uriHelper.getRulesMeLink(routingContext)
                    )
                            .withClientId(clientAuthorization.getClientId())
                            .withGrantType(OAuth2Util.getGrantType(grantType))
                            .withClientAuthorization(clientAuthorization)
                            .withTenantUriNormalizer(uriHelper.aTenantUriNormalizer(routingContext))
                            .withTenantId(resolvedTenantId)
                            .withRequestIp(getRemoteAddressFromRequest(routingContext))
                            .withScope(new ArrayList<>())
                            .build();
                    // The factory picks the granter from the same parsed grant type that the
                    // builder received, so the request and the granter agree on the flow.
                    final TokenGranter tokenGranter = oAuth2GrantFactory.getTokenGranter(OAuth2Util.getGrantType(grantType));
                    CompletableFuture<OAuth2Client> getClientCompletableFuture = getClientCompletableFuture(tenantId, clientAuthorization);
                    // Order matters: the client is looked up and passed through
                    // validateClientSecretExpiration before grant is called, so an exception there
                    // fails the chain and no token is issued.
                    return getClientCompletableFuture
                            .thenApplyAsync(OAuth2Util::validateClientSecretExpiration, executor)
                            .thenCompose(v -> tokenGranter.grant(tokenRequest))
                            .thenApplyAsync(oAuth2TokenMapper::toMedia, executor);
                }
        );
    }

    /**
     * Each OAuth2 parameter can arrive twice, once as a form value and once as a query parameter
     * (the QP variant). This method decides which value wins and delegates to getToken.
     * codeVerifier, apiToken, username, password and the header values have only one source.
     */
    public CompletableFuture<Void> getAccessToken(
            final RoutingContext routingContext,
            final String tenantId,
            final String clientId,
            final String clientSecret,
            final String clientIdQP,
            final String clientSecretQP,
            final String scope,
            final String scopeQP,
            final String redirectUri,
            final String redirectUriQP,
            final String domain,
            final String domainQP,
            final String username,
            final String password,
            final String grantType,
            final String grantTypeQP,
            final String code,
            final String codeQP,
            final String refreshToken,
            final String refreshTokenQP,
            final String assertion,
            final String assertionQP,
            final String subjectTokenType,
            final String subjectTokenTypeQP,
            final String subjectToken,
            final String subjectTokenQP,
            final String actorToken,
            final String actorTokenQP,
            final String actorTokenType,
            final String actorTokenTypeQP,
            final String requestedTokenType,
            final String requestedTokenTypeQP,
            final String audience,
            final String audienceQP,
            final String codeVerifier,
            final String apiToken,
            final String processed,
            final boolean skipAddToken,
            final UUID requestId,
            final String authorizationHeader,
            final String userAgent) {
        // When enforcement of queryParameterBlockerFlag is skipped, query-only values are accepted
        // and fall through to the merge below.
        boolean skipEnforcement =
                ValidationFlagsProvider.getInstance().shouldSkipEnforcement("queryParameterBlockerFlag");
        // Each flag is true only when the form value is blank (null, empty or whitespace) and the
        // query value is not. For example, a form without a refresh token plus refreshTokenQP =
        // "abc" raises the refresh-token flag. If both are supplied, no flag is raised and the
        // form value wins later. clientId, scope, redirectUri, domain, grantType and assertion are
        // not checked, so they may come from the query alone.
        boolean clientSecretFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(clientSecret) && StringUtils.isNotBlank(clientSecretQP);
        boolean refreshTokenFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(refreshToken) && StringUtils.isNotBlank(refreshTokenQP);
        boolean codeFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(code) && StringUtils.isNotBlank(codeQP);
        boolean subjectTokenFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(subjectToken) && StringUtils.isNotBlank(subjectTokenQP);
        boolean actorTokenFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(actorToken) && StringUtils.isNotBlank(actorTokenQP);
        boolean actorTokenTypeFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(actorTokenType) && StringUtils.isNotBlank(actorTokenTypeQP);
        boolean requestedTokenTypeFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(requestedTokenType) && StringUtils.isNotBlank(requestedTokenTypeQP);
        boolean audienceFormParamAbsentAndQueryParamPresent = StringUtils.isBlank(audience) && StringUtils.isNotBlank(audienceQP);

        //reject request if sensitive data is present only in query parameters
        if (!skipEnforcement && (
                clientSecretFormParamAbsentAndQueryParamPresent ||
                        refreshTokenFormParamAbsentAndQueryParamPresent ||
                        codeFormParamAbsentAndQueryParamPresent ||
                        subjectTokenFormParamAbsentAndQueryParamPresent ||
                        actorTokenFormParamAbsentAndQueryParamPresent ||
                        actorTokenTypeFormParamAbsentAndQueryParamPresent ||
                        requestedTokenTypeFormParamAbsentAndQueryParamPresent ||
                        audienceFormParamAbsentAndQueryParamPresent)
        ) {
            log.warn("Rejecting request as sensitive data found in query params");
            // Thrown directly from this method rather than returned as a failed future, so the
            // caller sees it before any asynchronous work starts and getToken's error handling
            // never runs.
            throw new WebApplicationException(
                    Response.Status.BAD_REQUEST,
                    new OAuth2ClientInvalidException()
                            .withFormatable(
                                    new InvalidRequestException("Unwanted query params found in request")
                            )
            );
        }

        // firstNonBlank prefers the form value and falls back to the query value; when both are
        // blank it yields null. For example, scope = " " with scopeQP = null gives null.
        // getToken's parameter order differs from this method's after grantType, and all are
        // Strings, so a swapped position would still compile.
        return getToken(
                routingContext,
                tenantId,
                StringUtils.firstNonBlank(clientId, clientIdQP),
                StringUtils.firstNonBlank(clientSecret,clientSecretQP),
                StringUtils.firstNonBlank(scope, scopeQP),
                StringUtils.firstNonBlank(redirectUri, redirectUriQP),
                StringUtils.firstNonBlank(domain,domainQP),
                username,
                password,
                StringUtils.firstNonBlank(grantType, grantTypeQP),
                StringUtils.firstNonBlank(code,codeQP),
                StringUtils.firstNonBlank(refreshToken, refreshTokenQP),
                StringUtils.firstNonBlank(assertion,assertionQP),
                StringUtils.firstNonBlank(subjectTokenType, subjectTokenTypeQP),
                StringUtils.firstNonBlank(subjectToken, subjectTokenQP),
                skipAddToken,
                requestId,
                authorizationHeader,
                processed,
                userAgent,
                codeVerifier,
                StringUtils.firstNonBlank(actorToken, actorTokenQP),
                StringUtils.firstNonBlank(actorTokenType, actorTokenTypeQP),
                StringUtils.firstNonBlank(audience, audienceQP),
                StringUtils.firstNonBlank(requestedTokenType, requestedTokenTypeQP),
                apiToken);
    }

    /**
     * Core flow behind getAccessToken. The outcome reaches the HTTP client through routingContext,
     * either as a response written in setResponse or through routingContext.fail or the failure
     * mapping. It is not carried by the returned future, which the final exceptionally handler
     * normally completes with null.
     */
    private CompletableFuture<Void> getToken(
            final RoutingContext routingContext,
            final String tenantId,
            final String clientId,
            final String clientSecret,
            final String scope,
            final String redirectUri,
            final String domain,
            final String username,
            final String password,
            final String grantType,
            final String code,
            final String refreshToken,
            final String assertion,
            final String subjectTokenType,
            final String subjectToken,
            final boolean skipAddToken,
            final UUID requestId,
            final String authorizationHeader,
            final String processed,
            final String userAgent,
            final String codeVerifier,
            final String actorToken,
            final String actorTokenType,
            final String audience,
            final String requestedTokenType,
            final String apiToken
    ) {
        // Stored on the routing context under "processed" before any asynchronous work, so it is
        // present even when the request later fails.
        routingContext.put("processed", processed);
        // The Authorization header, when present, is given to
        // OAuth2Util.buildAuthorizationFromRequest together with the body credentials. Everything
        // below uses the client id from the resulting ClientAuthorization, not the raw clientId
        // argument.
        return fetchClientAuthorization(clientId, clientSecret, grantType, authorizationHeader)
                .thenComposeAsync(clientAuthorization -> {
                            final String resolvedTenantId = tenantAliasService.fetchTenantName(tenantId);
                            final TokenRequest tokenRequest = new TokenRequestBuilder (
                                    uriHelper.getRulesMeLink(routingContext)
                            )
                                    .withRedirectURI(redirectUri)
                                    .withClientId(clientAuthorization.getClientId())
                                    .withScope(OAuth2Util.parseSpaceSeparatedString(scope))
                                    .withDomain(domain)
                                    .withUsername(username)
                                    .withPassword(password)
                                    .withGrantType(OAuth2Util.getGrantType(grantType))
                                    .withCode(code)
                                    .withRefreshToken(refreshToken)
                                    .withAssertion(assertion)
                                    .withClientAuthorization(clientAuthorization)
                                    .withTenantUriNormalizer(uriHelper.aTenantUriNormalizer(routingContext))
                                    .withTenantId(resolvedTenantId)
                                    .withRequestIp(getRemoteAddressFromRequest(routingContext))
                                    .withSubjectToken(subjectToken)
                                    .withSubjectTokenType(subjectTokenType)
                                    .withUserAgent(userAgent)
                                    .withSkipAddToken(skipAddToken)
                                    .withCodeVerifier(codeVerifier)
                                    .withActorToken(actorToken)
                                    .withActorTokenType(actorTokenType)
                                    .withAudience(audience)
                                    .withRequestedTokenType(requestedTokenType)
                                    .withAPIToken(apiToken)
                                    .withRoutingContext(routingContext)
                                    .withRequestContext(RequestContextThreadLocal.get())
                                    .build();

                            // Put request parameters into log context
                            addLoggingAttribute(MDC_CLIENT_ID,clientAuthorization.getClientId());
                            // The grant type is logged as the raw request string, so an
                            // unrecognised value still appears in the log context; a blank one is
                            // stored as "-".
                            addLoggingAttribute(MDC_GRANT_TYPE,grantType);

                            // Guarded so the token request string is only built when debug logging
                            // is on. A null requestId is logged as null.
                            if (log.isDebugEnabled()) {
                                String customRequestIdHeader = requestId != null ? requestId.toString() : null;
                                log.debug(tokenRequest.toString());
                                log.debug("vidm-request-id: {}", customRequestIdHeader);
                            }

                            final TokenGranter tokenGranter = oAuth2GrantFactory.getTokenGranter(OAuth2Util.getGrantType(grantType));
                            // Sets the metrics use case before the client lookup, so it is
                            // recorded even when the request fails later.
                            setCustomMetricsUseCase(routingContext,OAuth2Util.getGrantType(grantType));
                            // This future is consumed twice: once to validate and grant, and again
                            // by thenAcceptBothAsync to hand the client to setResponse. Because
                            // the granted media depends on it, it is already complete by then, so
                            // the second use triggers no new lookup.
                            CompletableFuture<OAuth2Client> getClientCompletableFuture = getClientCompletableFuture(tenantId, clientAuthorization);
                            return getClientCompletableFuture
                                    .thenApplyAsync(OAuth2Util::validateClientSecretExpiration, executor)
                                    .thenApplyAsync(oAuth2Client -> {
                                        // The attempt is counted before the grant. join() blocks
                                        // this executor thread and rethrows a grant failure as
                                        // CompletionException, which skips
                                        // publishTelemetryEventsPostCompletion, so only issued
                                        // tokens reach the login counters.
                                        publishTelemetryEventsPreCompletion(oAuth2Client);
                                        OAuth2Token token = tokenGranter.grant(tokenRequest).join();
                                                publishTelemetryEventsPostCompletion(oAuth2Client);
                                        return token;
                                    }, executor)
                                    .thenApplyAsync(oAuth2TokenMapper::toMedia, executor)
                                    .thenAcceptBothAsync(getClientCompletableFuture, (media, oAuth2Client) -> setResponse(routingContext, media, oAuth2Client), executor)
                                    .exceptionally (
                                            e -> {
                                                // Only a client missing from the lookup is
                                                // translated, into
                                                // InvalidClientException.unknownClient(). Every
                                                // other failure is rewrapped, so the outer handler
                                                // receives it.
                                                final Throwable throwable = ExceptionUtils.cleanse(e);
                                                if (throwable instanceof OAuth2ClientNotFoundException) {
                                                    throw InvalidClientException.unknownClient();
                                                }
                                                else {
                                                    throw new CompletionException(e);
                                                }
                                            }
                                    );
                        },
                        executor
                )
                .exceptionally(e -> {
                    // Catches failures from every earlier stage, including building the
                    // authorization and anything thrown while assembling the request inside the
                    // compose lambda. Invalid clients are logged without a stack trace and other
                    // errors with one, and both go to routingContext.fail.
                    // OAuth2ClientInvalidException is instead mapped to a 400 response through the
                    // common Response failure helper.
                    final Throwable throwable = ExceptionUtils.cleanse(e);
                    if (throwable instanceof InvalidClientException) {
                        log.warn("Failed during issuing token due to invalid client");
                    }
                    else if(throwable instanceof OAuth2ClientInvalidException){
                        return (Void) com.vmware.vidm.common.vertx.Response.failure(routingContext)
                                .withMapping(OAuth2ClientInvalidException.class, Response.Status.BAD_REQUEST)
                                .fail(e);
                    }
                    else {
                        log.warn("Failed during issuing token", e);
                    }
                    routingContext.fail(e);
                    // Returning null completes the returned future normally, because the error has
                    // already been handed to the routing context.
                    return null;
                });
    }

    /**
     * Writes the token media as UTF-8 JSON with an OK status and ends the request. CORS headers
     * are added only when three conditions hold: the request has an Origin header, a client was
     * looked up, and the origin is among the domains CorsOriginsService extracts from the client's
     * redirect URI. A null client, as in the "CLOUD_CSP" environment or with an empty client id,
     * therefore never gets CORS headers.
     */
    void setResponse(final RoutingContext routingContext, final OAuth2TokenMedia media, final OAuth2Client oAuth2Client) {
        final String originHeader = routingContext.request().getHeader("Origin");
        final com.vmware.vidm.common.vertx.Response response = com.vmware.vidm.common.vertx.Response.ok()
                .type(MediaType.APPLICATION_JSON + ";charset=UTF-8")
                .entity(media);

        //Handling CORS header
        if (originHeader != null && oAuth2Client != null
                && corsOriginsService.extractDomains(oAuth2Client.getRedirectUri()).contains(originHeader)) {
                log.debug("CORS header set for origin {}", originHeader);
                response.header(ACCESS_CONTROL_ALLOW_ORIGIN, originHeader)
                .header(ACCESS_CONTROL_ALLOW_METHODS, ACCESS_CONTROL_ALLOW_METHODS_POST);
        } else {
            // Also reached when Origin is absent, in which case the message shows origin null.
            log.info("CORS header not set, origin {} not in allowed redirect url set", originHeader);
        }

        response.end(routingContext);
    }

    /**
     * Any grant type other than PASSWORD, including null, is recorded as the generic TOKEN use
     * case.
     */
    private void setCustomMetricsUseCase(RoutingContext routingContext,GrantType grantType){

        if(GrantType.PASSWORD.equals(grantType)){
            routingContext.put("ApiUseCase", ApiUseCase.TOKEN_PASSWORD);
        }
        else {
            routingContext.put("ApiUseCase", ApiUseCase.TOKEN);
        }
    }

    /**
     * Looks up the tenant's client through the tenant hierarchy and converts its TTLs. The lookup
     * is skipped, and a completed null future returned, when brokerExecutingEnv is "CLOUD_CSP"
     * ignoring case or when the client id is null or empty. Downstream code must therefore accept
     * a null client, as the telemetry methods and setResponse do.
     */
    private CompletableFuture<OAuth2Client> getClientCompletableFuture(String tenantId, ClientAuthorization clientAuthorization) {
        CompletableFuture<OAuth2Client> getClientCompletableFuture;
        if(!StringUtils.equalsIgnoreCase("CLOUD_CSP", brokerExecutingEnv) && StringUtils.isNotEmpty(clientAuthorization.getClientId())) {
            getClientCompletableFuture = oAuth2ClientService
                    .getOAuth2ClientInTenantHierarchy(tenantId, clientAuthorization.getClientId())
                    .thenApply(this::convertClientSecondsToMinutes);
        }
        else {
            getClientCompletableFuture = CompletableFuture.completedFuture(null);
        }
        return getClientCompletableFuture;
    }

    /**
     * Mutates the looked-up client in place and returns the same instance, replacing each of the
     * three TTLs with OAuth2Util.convertSecondsToMinutes of its current value. Calling it twice on
     * one object would convert twice.
     */
    private OAuth2Client convertClientSecondsToMinutes(OAuth2Client client){
        client.setAccessTokenTTL(OAuth2Util.convertSecondsToMinutes(client.getAccessTokenTTL()));
        client.setRefreshTokenTTL(OAuth2Util.convertSecondsToMinutes(client.getRefreshTokenTTL()));
        client.setRefreshTokenIdleTTL(OAuth2Util.convertSecondsToMinutes(client.getRefreshTokenIdleTTL()));
        return client;
    }

    /**
     * Parses the credentials on the executor, so callers always get a future. An exception from
     * buildAuthorizationFromRequest completes that future exceptionally instead of throwing. A
     * null header or secret becomes Optional.empty(), and getAccessInternalToken always passes a
     * null header.
     */
    private CompletableFuture<ClientAuthorization> fetchClientAuthorization(final String clientId,
                                                                            final String clientSecret,
                                                                            final String grantType,
                                                                            final String authorizationHeader) {
        return CompletableFuture.supplyAsync(
                () ->
                        OAuth2Util.buildAuthorizationFromRequest(
                                Optional.ofNullable(authorizationHeader),
                                OAuth2Util.getGrantType(grantType),
                                clientId,
                                Optional.ofNullable(clientSecret)
                        ),
                executor);
    }

    /**
     * Blank values are replaced with "-" so the attribute always has a visible value; for example,
     * a null grant type is stored as "-".
     */
    protected void addLoggingAttribute(final String name, final String value) {
        String attrValue = value;
        if (StringUtils.isBlank(value)) {
            attrValue = "-";
        }
        RequestContextThreadLocal.setAttribute(name, attrValue);
    }

    /**
     * Takes the host of the connection's remote peer without its port; request headers are not
     * consulted.
     */
    protected String getRemoteAddressFromRequest(final RoutingContext routingContext) {
        return routingContext.request().remoteAddress().host();
    }

    /**
     * Counts a test-login attempt only when the client id equals the configured PKCE client id. A
     * null client counts nothing.
     */
    protected void publishTelemetryEventsPreCompletion(final OAuth2Client oAuth2Client) {
        final boolean isTestLogin = oAuth2Client != null && oAuth2Client.getClientId().equals(this.testLoginTokenConfigurationProperties.getPkceClientId());
        if (isTestLogin) {
            telemetryCollector.incrementTotalCountOfTestLoginAttempts();
        }
    }

    /**
     * Runs only after a token was granted. The exchange, standalone UI and emergency counters are
     * independent, and several can fire on one call. Each call increments exactly one of
     * successful test logins or total logins, so a null client counts as an ordinary login.
     */
    protected void publishTelemetryEventsPostCompletion(final OAuth2Client oAuth2Client) {
        final boolean isIdpTokenExchanged = oAuth2Client != null && oAuth2Client.getClientId().equals(TOKEN_EXCHANGE_INTERNAL_CLIENT_ID);
        final boolean isStandaloneUiLogin = oAuth2Client != null && oAuth2Client.getClientId().equals(STANDALONE_UI_LOGIN_INTERNAL_CLIENT_ID);
        final boolean isTestLogin = oAuth2Client != null && oAuth2Client.getClientId().equals(this.testLoginTokenConfigurationProperties.getPkceClientId());
        // Emergency clients are recognised by comparing the client type string with
        // ClientType.EMERGENCY.toString().
        final boolean isEmergencyAccessToken = oAuth2Client != null && ClientType.EMERGENCY.toString().equals(oAuth2Client.getClientType());


        if (isIdpTokenExchanged) {
            telemetryCollector.incrementTotalIdpTokenExchanges();
        }

        if (isStandaloneUiLogin) {
            telemetryCollector.incrementTotalStandaloneUiLogins();
        }

        if (isEmergencyAccessToken) {
            telemetryCollector.incrementTotalEmergencyAccessTokens();
        }

        if (isTestLogin) {
            telemetryCollector.incrementTotalCountOfSuccessfulTestLogins();
        } else {
            telemetryCollector.incrementTotalCountOfLogin();
        }
    }
}
