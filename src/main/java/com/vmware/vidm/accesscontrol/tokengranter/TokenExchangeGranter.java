/*
 * Implements the OAuth2 token-exchange grant: it checks an incoming exchange request, turns its
 * subject token (and for delegation, its actor token) into user and client authentication
 * contexts, and sets the scopes to grant. The three overrides `validate`, `getOAuth2Authorization`
 * and `evaluateScope` each branch on the subject token type, and the last two also branch on the
 * delegation flag. With delegation off, a JSON bundle of tokens is sent to the federation
 * token-exchange service. With it on, a local access token plus actor token is handled, or a
 * third-party OIDC token goes through federation login. All asynchronous stages run on the
 * injected executor.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.enums.RequestedTokenType;
import com.vmware.vidm.accesscontrol.enums.SubjectTokenType;
import com.vmware.vidm.accesscontrol.exceptions.OAuth2ClientNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AccessDeniedException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidTokenException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.UnauthorizedClientException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.SubjectToken;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.model.TokenType;
import com.vmware.vidm.accesscontrol.token.AccessToken;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.validation.TokenValidator;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.HttpServerException;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.OidcTokenExchangeOperations;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpAuthType;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.internal.AbstractInternalClaimsResponse;
import com.vmware.vidm.federation.internal.OidcTokenExchangeRequestMedia;
import com.vmware.vidm.federation.internal.OidcTokenExchangeResponseMedia;
import com.vmware.vidm.federation.login.LoginEventService;
import com.vmware.vidm.federation.login.LoginResponse;
import com.vmware.vidm.federation.login.LoginSuccessResult;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.federation.utils.RequestContextHelper;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.Json;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TokenExchangeGranter extends AbstractTokenGranter {

    private static final Logger log = LoggerFactory.getLogger(TokenExchangeGranter.class);

    /**
     * Subject token type required on the non-delegation path, where the subject token is a JSON
     * bundle checked by validateAndExtractSubjectToken.
     */
    public static final String SUBJECT_TOKEN_TYPE = "urn:com:vmware:ws1c:oauth:subject-tokens";
    /**
     * Client id looked up in the tenant hierarchy in place of the caller's own client when the
     * subject token is a custom IdP OIDC token.
     */
    public static final String VIDB_TOKEN_EXCHANGE_INTERNAL_CLIENT = "vidb_token_exchange_internal_client";

    /**
     * Actor tokens must carry a principal whose part after the last "@" equals this value,
     * compared ignoring case.
     */
    @Value("${accesscontrol.root.tenant}")
    private String rootTenantId;

    /**
     * Read by both getOAuth2Authorization and evaluateScope, so one request takes matching
     * branches in each; defaults to false when the property is absent.
     */
    @Value("${accesscontrol.oauth2.token.exchange.delegation.enabled:false}")
    private boolean isTokenExchangeDelegationEnabled;

    private final OidcTokenExchangeOperations oidcTokenExchangeOperations;
    private final TokenValidator tokenValidator;
    /**
     * These four are assigned only in the constructor, though not declared final.
     */
    private IdentityProviderService identityProviderService;
    private LoginEventService loginEventService;
    private RequestContextHelper federationRequestContextHelper;
    private ExternalTokenService externalTokenService;

    @Autowired
    public TokenExchangeGranter(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                final TokenService tokenService,
                                final OAuth2ClientService oauth2ClientService,
                                final ServiceConfigProperties serviceConfigProperties,
                                final EffectiveRulesService effectiveRulesService,
                                final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
                                final OidcTokenExchangeOperations oidcTokenExchangeOperations,
                                final TokenValidator tokenValidator,
                                final ExternalTokenService externalTokenService,
                                final LoginEventService loginEventService,
                                final IdentityProviderService identityProviderService,
                                final RequestContextHelper federationRequestContextHelper) {

        // The external token service is handed to the base class and also kept in a field here for
        // the third-party login path.
        super(executor,
                tokenService,
                oauth2ClientService,
                serviceConfigProperties,
                effectiveRulesService,
                effectiveRulesInTokenMapper,
                externalTokenService);

        this.oidcTokenExchangeOperations = oidcTokenExchangeOperations;
        this.tokenValidator = tokenValidator;
        this.loginEventService = loginEventService;
        this.federationRequestContextHelper = federationRequestContextHelper;
        this.externalTokenService = externalTokenService;
        this.identityProviderService = identityProviderService;
    }

    @Override
    protected OAuth2AuthenticationContext evaluateScope(final OAuth2AuthenticationContext oauth2AuthenticationContext) {

        // The subject token type comes from the request context that
        // getOAuth2AuthenticationContext copied from the token request.
        if (isTokenExchangeDelegationEnabled) {

            // Return client scopes as the granted scopes if the subject token type is "CUSTOM_IDP_ACCESS_TOKEN"(external access token).
            // Otherwise delegate the scope isolation logic to evaluateDelegateScope() method.
            if (StringUtils.equals(SubjectTokenType.CUSTOM_IDP_ACCESS_TOKEN_OIDC.toString(), oauth2AuthenticationContext.getoAuth2RequestContext().getSubjectTokenType())) {
                // For third-party OIDC tokens the internal client's scopes become both the
                // original and the evaluated scope, ignoring any scope in the request.
                List<String> clientScopes = oauth2AuthenticationContext.getoAuth2ClientAuthenticationContext().getScopes();
                oauth2AuthenticationContext.getOAuth2ScopeContext()
                        .withOriginalIssuedScope(clientScopes)
                        .withEvaluatedScope(clientScopes);
                return oauth2AuthenticationContext;
            }
            return evaluateDelegateScope(oauth2AuthenticationContext);
        } else {
            // Evaluate against the scopes requested in the token request
            return evaluateScope(oauth2AuthenticationContext, oauth2AuthenticationContext.getOAuth2ScopeContext().getTokenRequestScope());
        }
    }

    /**
     * Isolate scopes for the delegation flow: the granted scopes are the subject token's scopes
     * plus those requested scopes that the actor token also holds.
     */
    protected OAuth2AuthenticationContext evaluateDelegateScope(final OAuth2AuthenticationContext oauth2AuthenticationContext) {

        // Scope is granted only when both the subject and actor claims are present; if either is
        // null the scope context is returned unchanged.
        final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = oauth2AuthenticationContext.getoAuth2ClientAuthenticationContext();
        final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext = oauth2AuthenticationContext.getoAuth2UserAuthenticationContext();

        final OAuth2ScopeContext oAuth2ScopeContext = oauth2AuthenticationContext.getOAuth2ScopeContext();

        final TokenClaims userTokenClaims = oAuth2UserAuthenticationContext.getUserTokenClaims();

        if (userTokenClaims != null) {
            final List<String> userScopes = OAuth2Util.parseSpaceSeparatedString(userTokenClaims.getScope());
            final TokenClaims actorTokenClaims = oAuth2ClientAuthenticationContext.getActorTokenClaims();
            if (actorTokenClaims != null) {
                final List<String> actorScopes = OAuth2Util.parseSpaceSeparatedString(actorTokenClaims.getScope());
                final List<String> requestScopes = oAuth2ScopeContext.getTokenRequestScope();
                // ListUtils.intersection keeps the requested scopes the actor also holds, and
                // ListUtils.union adds them to all subject scopes. Example: subject "read write",
                // actor "read admin", request [admin, delete] gives intersection [admin] and union
                // [read, write, admin].
                final List<String> actorIntersectedScopes = ListUtils.intersection(actorScopes, requestScopes);
                final List<String> delegatedScopes = ListUtils.union(userScopes, actorIntersectedScopes);

                // need to dedup the scopes
                final Set<String> uniqueDelegatedScopes = new HashSet<>(delegatedScopes);
                final List<String> finalDelegatedScopes = new ArrayList<>(uniqueDelegatedScopes);
                // The same deduplicated list is set as both the original issued scope and the
                // evaluated scope.
                oAuth2ScopeContext.withOriginalIssuedScope(finalDelegatedScopes).withEvaluatedScope(finalDelegatedScopes);
            }
        }
        return oauth2AuthenticationContext;
    }

    @Override
    protected CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(OAuth2Client oAuth2Client,
                                                                                    TokenRequest tokenRequest) {

        // With delegation enabled only two subject token types are accepted; anything else throws
        // synchronously here rather than returning a failed future.
        if (isTokenExchangeDelegationEnabled) {

            if (StringUtils.equals(SubjectTokenType.OAUTH_SUBJECT_TOKEN_TYPE_ACCESS_TOKEN.toString(),
                    tokenRequest.getSubjectTokenType())) {
                return getOAuth2AuthorizationForDelegation(oAuth2Client, tokenRequest);
            } else if (StringUtils.equals(SubjectTokenType.CUSTOM_IDP_ACCESS_TOKEN_OIDC.toString(),
                    tokenRequest.getSubjectTokenType())) {
                return getOAuth2AuthorizationForThirdPartyAuthentication(oAuth2Client, tokenRequest);
            }
            throw InvalidRequestException.forInvalidSubjectTokenType();
        }

        // Delegation off: the request is parsed into a SubjectToken bundle, the federation
        // exchange returns its claims, and the claims become the user context while the caller's
        // own client supplies the client context.
        return validateAndExtractSubjectToken(tokenRequest)
                .thenComposeAsync(subjectToken -> fetchSubjectTokenClaims(tokenRequest.getTenantId(), subjectToken), executor)
                .thenApply(claims -> {
                    final OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = new OAuth2ClientAuthenticationContext()
                            .withClientId(oAuth2Client.getClientId())
                            .withScopes(oAuth2Client.scopes());
                    final TokenClaims tokenClaims = TokenClaims.getTokenClaims(claims);
                    final OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext = new OAuth2UserAuthenticationContext()
                            .withTokenClaims(tokenClaims);

                    return getOAuth2AuthenticationContext(oAuth2Client, tokenRequest, oAuth2ClientAuthenticationContext,
                            oAuth2UserAuthenticationContext);
                });
    }

    /**
     * Resolves the tenant's OIDC identity provider, lets federation login process the third-party
     * token, then builds the context from the issued session token.
     */
    private CompletableFuture<OAuth2AuthenticationContext> getOAuth2AuthorizationForThirdPartyAuthentication(
            final OAuth2Client oAuth2Client,
            final TokenRequest tokenRequest) {
        try {
            // First find the tenant's active OIDC identity provider
            return identityProviderService.getActiveIdentityProviders(tokenRequest.getTenantId())
                    .thenApplyAsync(activeIdentityProviders -> {
                        // The first provider of type OIDC is used; if none exists the stage fails
                        // with AccessDeniedException after logging the tenant.
                        return activeIdentityProviders.getIdentityProviders().stream()
                                .filter(idp -> idp.getIdpType() == IdpType.OIDC)
                                .findFirst()
                                .orElseThrow(() -> {
                                    log.error("No OIDC provider found for tenant: {}", tokenRequest.getTenantId());
                                    return AccessDeniedException.oidcAuthOnNonOidcIdpException();
                                });
                    }, executor)
                    .thenComposeAsync(oidcIdp -> {
                        // The request context thread-local is set again on each executor stage,
                        // since these stages may run on threads other than the caller's.
                        RequestContextThreadLocal.set(tokenRequest.getRequestContext());

                        // Create auth context using the current authentication request
                        AuthenticationContext idpDetails = createAuthContextForAlreadyPerformedAuthentication(oidcIdp);

                        // Let the federation login service process the third-party subject token
                        return loginEventService.processOidcResponseOfThirdPartyRequest(tokenRequest.getTenantId(),
                                federationRequestContextHelper.getRequestContext(tokenRequest.getRoutingContext()),
                                null,
                                idpDetails,
                                tokenRequest.getSubjectToken());
                    }, executor)
                    // Read the issued session token's claims and build the context for further processing
                    .thenComposeAsync(loginResponse -> {
                        RequestContextThreadLocal.set(tokenRequest.getRequestContext());
                        return buildOAuth2AuthenticationContextFromLoginResponse(loginResponse, oAuth2Client, tokenRequest);
                    }, executor);
        } finally {
            // This finally block runs once the chain is assembled and returned, not when its
            // stages finish, so it sets the calling thread's context only.
            RequestContextThreadLocal.set(tokenRequest.getRequestContext());
        }
    }

    private CompletableFuture<OAuth2AuthenticationContext> buildOAuth2AuthenticationContextFromLoginResponse(
            LoginResponse loginResponse,
            final OAuth2Client oAuth2Client,
            final TokenRequest tokenRequest) {
        // Login must have produced a session token; an empty success result or a missing token
        // fails the chain with AccessDeniedException.
        return CompletableFuture.supplyAsync(() -> {
                    SessionToken token = loginResponse.getLoginSuccessResult()
                            .flatMap(LoginSuccessResult::getSessionToken)
                            .orElse(null);
                    if (Objects.isNull(token)) {
                        throw AccessDeniedException.authenticationFailureException();
                    }
                    // The claims come from the session token's string form.
                    return TokenClaims.getTokenClaims(token.getToken());
                }, executor)
                .thenComposeAsync(tokenClaims ->
                        externalTokenService.getTokenContextFromTokenService(
                                        Optional.ofNullable(tokenClaims.getClaims().get("ptcf")),
                                        tokenRequest.getTenantId(),
                                        tokenClaims.getJti(),
                                        tokenClaims.getAuthTime())
                                .thenApply(tokenContext ->
                                        new OAuth2UserAuthenticationContext()
                                                .withTokenClaims(tokenClaims)
                                                .withTokenContext(tokenContext)), executor)
                .thenApply(oAuth2UserAuthenticationContext -> {
                    // The client context is built from the client that validate resolved and
                    // declares TokenType.TOKEN as its required token type.
                    final OAuth2ClientAuthenticationContext clientAuthenticationContext = new OAuth2ClientAuthenticationContext()
                            .withClientId(oAuth2Client.getClientId())
                            .withScopes(oAuth2Client.scopes())
                            .withRequiredTokens(List.of(TokenType.TOKEN));
                    return getOAuth2AuthenticationContext(oAuth2Client, tokenRequest, clientAuthenticationContext,
                            oAuth2UserAuthenticationContext);
                });
    }

    /**
     * Get OAuth2 authorization for the delegation scenario
     */
    private CompletableFuture<OAuth2AuthenticationContext> getOAuth2AuthorizationForDelegation(final OAuth2Client oAuth2Client, final TokenRequest tokenRequest) {
        // Extract the subject and actor token claims concurrently.

        // Extract the subject token claims.
        CompletableFuture<OAuth2UserAuthenticationContext> extractSubjectTokenClaimsCompletableFuture = CompletableFuture.supplyAsync(() -> extractTokenClaims(tokenRequest.getSubjectToken()), executor)
                .thenApply(claims -> new OAuth2UserAuthenticationContext().withTokenClaims(claims));

        // Extract the actor token claims.
        CompletableFuture<OAuth2ClientAuthenticationContext> extractActorTokenClaimsCompletableFuture = CompletableFuture.supplyAsync(() -> extractTokenClaims(tokenRequest.getActorToken()), executor)
                .thenApply(claims -> new OAuth2ClientAuthenticationContext().withClientId(oAuth2Client.getClientId())
                        .withScopes(oAuth2Client.scopes())
                        .withActorTokenClaims(claims));

        // allOf completes only after both extractions finish. If either fails, the following
        // thenApply is skipped and the failure propagates. The two join calls therefore never
        // block.
        CompletableFuture<Void> combinedFuture = CompletableFuture.allOf(extractSubjectTokenClaimsCompletableFuture, extractActorTokenClaimsCompletableFuture);

        // The actor context fills the client slot and the subject context fills the user slot.
        return combinedFuture.thenApply(v -> getOAuth2AuthenticationContext(oAuth2Client, tokenRequest,
                extractActorTokenClaimsCompletableFuture.join(),
                extractSubjectTokenClaimsCompletableFuture.join()));
    }

    /**
     * Sends the bundle's access token, ID token, IP address and user agent to the tenant's OIDC
     * token-exchange service and returns the claims map it reports on success.
     */
    private CompletableFuture<Map<String, Object>> fetchSubjectTokenClaims(final String tenantId, final SubjectToken subjectToken) {
        return oidcTokenExchangeOperations.forTenant(tenantId)
                .exchange(buildTokenExchangeRequest(subjectToken.getAccessToken(), subjectToken.getIdToken(),
                        subjectToken.getIpAddress(), subjectToken.getUserAgent()))
                .exceptionally(ex -> {
                    // A bad request from the service is turned into InvalidRequestException
                    // carrying the failure message from the response body. Any other error becomes
                    // ServiceCommunicationException.
                    final Throwable throwable = ExceptionUtils.cleanse(ex);
                    if (throwable instanceof ScBadRequestException) {
                        log.error("Token Validation failed for token exchange flow with Bad request", throwable.getCause());
                        OidcTokenExchangeResponseMedia tokenExchangeResponseMedia = ((HttpServerException) throwable).getResponse()
                                .deserialize(OidcTokenExchangeResponseMedia.class);
                        throw new InvalidRequestException(tokenExchangeResponseMedia.getFailureMessage());
                    }
                    throw new ServiceCommunicationException(throwable);
                })
                .thenApply(response -> {
                    // A response that arrives but has any status other than SUCCESS is also
                    // rejected with its failure message.
                    if (response.getStatus().equals(AbstractInternalClaimsResponse.Status.SUCCESS)) {
                        return response.getClaims();
                    }
                    log.error("Token Validation failed for token exchange flow {}, {}",
                            response.getStatus(),
                            response.getFailureMessage());
                    throw new InvalidRequestException(response.getFailureMessage());
                });
    }

    /**
     * Runs on the executor, so each check below fails the returned future rather than throwing to
     * the caller.
     */
    private CompletableFuture<SubjectToken> validateAndExtractSubjectToken(final TokenRequest tokenRequest) {
        return CompletableFuture.supplyAsync(() -> {
            // Only the bundle type constant is accepted here; other types are rejected as a
            // mismatch before the token is inspected.
            if (!StringUtils.equals(tokenRequest.getSubjectTokenType(), SUBJECT_TOKEN_TYPE)) {
                log.error("Subject token type mismatch {}", tokenRequest.getSubjectTokenType());
                throw InvalidRequestException.forTokenTypeMismatch();
            }

            if (StringUtils.isBlank(tokenRequest.getSubjectToken())) {
                log.error("Subject token missing in the request");
                throw InvalidRequestException.forMissingToken();
            }

            try {
                // The subject token must be a JSON object mapping to SubjectToken. Text that fails
                // to parse is reported as malformed, while a null result or any blank field of the
                // four is reported as failed validation.
                final SubjectToken subjectToken = Json.decodeValue(tokenRequest.getSubjectToken(),
                        SubjectToken.class);
                if (subjectToken == null || StringUtils.isAnyBlank(subjectToken.getAccessToken(), subjectToken.getIdToken(),
                        subjectToken.getUserAgent(), subjectToken.getIpAddress())) {
                    throw InvalidRequestException.forFailedTokenValidation();
                }
                return subjectToken;
            } catch (DecodeException e) {
                log.error("Could not extract Subject token from the request");
                throw InvalidRequestException.forMalformedToken();
            }
        }, executor);
    }

    private TokenClaims extractTokenClaims(final String token) {
        final AccessToken accessToken = tokenValidator.getAccessToken(token);
        return accessToken.getAccessTokenClaims();
    }

    /**
     * Throws directly when the type is blank. A non-blank type is only passed through in an
     * already completed future, without being checked against known types.
     */
    private CompletableFuture<TokenRequest> validateSubjectTokenType(final TokenRequest tokenRequest) {
        final String subjectTokenType = tokenRequest.getSubjectTokenType();
        if (StringUtils.isBlank(subjectTokenType)) {
            log.error("Subject token type missing in the request");
            throw InvalidRequestException.forMissingTokenType();
        }
        return CompletableFuture.completedFuture(tokenRequest);
    }

    /**
     * Throws directly on failure and returns a completed future on success, so it behaves the same
     * whether called inside a future chain or as a plain statement.
     */
    protected CompletableFuture<TokenRequest> validateSubjectToken(final TokenRequest tokenRequest) {
        if (StringUtils.isBlank(tokenRequest.getSubjectToken())) {
            log.error("Subject token missing in the request");
            throw InvalidRequestException.forMissingToken();
        }

        // A custom IdP token is not checked by the local token validator. It is processed later by
        // the federation login in getOAuth2AuthorizationForThirdPartyAuthentication; a subject token
        // bundle (delegation off) is checked in validateAndExtractSubjectToken.
        if (SubjectTokenType.CUSTOM_IDP_ACCESS_TOKEN_OIDC.toString().equals(tokenRequest.getSubjectTokenType())
                || SUBJECT_TOKEN_TYPE.equals(tokenRequest.getSubjectTokenType())) {
            return CompletableFuture.completedFuture(tokenRequest);
        }

        // A null second argument is passed here, while validateActorToken passes the request's
        // tenant URI normalizer.
        final AccessToken accessToken = tokenValidator.validateAccessToken(tokenRequest.getSubjectToken(), null);
        final TokenClaims tokenClaims = accessToken.getAccessTokenClaims();

        // The tenant is the text after the last "@" in the principal and the client is the
        // authorized party. For example, principal "user@tenant1" gives tenant "tenant1", and a
        // principal with no "@" gives an empty tenant that is rejected.
        final String tenantId = StringUtils.substringAfterLast(tokenClaims.getPrinciple(), "@");
        final String clientId = tokenClaims.getAuthorizedParty();

        if (StringUtils.isBlank(tenantId) || StringUtils.isBlank(clientId)) {
            log.error("tenantId {} and clientId {} in the subject token claims are not found.", tenantId, clientId);
            throw InvalidTokenException.tokenInValid();
        }

        try {
            // This blocks the current thread on the lookup with the tenant upper-cased, and only a
            // thrown exception matters; the returned client is discarded.
            oauth2ClientService.getOAuth2ClientByClientId(tenantId.toUpperCase(), clientId).get();
        } catch (InterruptedException e) {
            // The interrupt flag is restored before the failure is wrapped.
            Thread.currentThread().interrupt();
            throw new ServiceCommunicationException(e);
        } catch (final Exception e) {
            // A client-not-found error means the token names an unknown client and is reported as
            // an invalid token. Any other lookup failure is reported as
            // OAuth2ClientNotFoundException for the client id.
            final Throwable throwable = ExceptionUtils.cleanseTop(e);
            if (throwable instanceof OAuth2ClientNotFoundException) {
                log.error("oauth2 client {} of subject token of tenant {} not found", clientId, tenantId, throwable);
                throw InvalidTokenException.tokenInValid();
            }

            log.error("Exception while fetching oauth2 client {} of subject token of tenant {}", clientId, tenantId, throwable);
            throw OAuth2ClientNotFoundException.forClientId(clientId);
        }
        return CompletableFuture.completedFuture(tokenRequest);
    }

    private void validateActorTokenType(final TokenRequest tokenRequest) {
        final String actorTokenType = tokenRequest.getActorTokenType();
        final String subjectTokenType = tokenRequest.getSubjectTokenType();
        // An actor token type is required only for an OAuth access-token subject; the type's value
        // is not otherwise checked.
        if (StringUtils.equals(SubjectTokenType.OAUTH_SUBJECT_TOKEN_TYPE_ACCESS_TOKEN.toString(), subjectTokenType) &&
                StringUtils.isBlank(actorTokenType)) {
            log.error("Actor token type missing in the request");
            throw InvalidRequestException.forMissingTokenType();
        }
    }

    @VisibleForTesting
    protected void validateActorToken(final TokenRequest tokenRequest, final OAuth2Client oAuth2Client) {
        final String subjectTokenType = tokenRequest.getSubjectTokenType();
        // Actor tokens are checked only when the subject is an OAuth access token; every other
        // subject type returns without checks.
        if (!StringUtils.equals(SubjectTokenType.OAUTH_SUBJECT_TOKEN_TYPE_ACCESS_TOKEN.toString(), subjectTokenType)) {
            return;
        }

        if (StringUtils.isBlank(tokenRequest.getActorToken())) {
            log.error("Actor token missing in the request");
            throw InvalidRequestException.forMissingActorToken();
        }

        final AccessToken accessToken = tokenValidator.validateAccessToken(tokenRequest.getActorToken(), tokenRequest.getTenantUriNormalizer());
        final TokenClaims tokenClaims = accessToken.getAccessTokenClaims();
        // The actor token's authorized party must equal the client making the request.
        if (!oAuth2Client.getClientId().equals(tokenClaims.getAuthorizedParty())) {
            log.error("Actor token in the token-exchange request is not authorized for the OAuth client {}.",
                    oAuth2Client.getClientId());
            throw UnauthorizedClientException.unauthorizedActorTokenForTokenExchange();
        }

        // The actor must belong to the root tenant. For example, principal "svc@root" passes when
        // rootTenantId is "ROOT", and a null principal fails.
        if (tokenClaims.getPrinciple() == null ||
                !rootTenantId.equalsIgnoreCase(StringUtils.substringAfterLast(tokenClaims.getPrinciple(), "@"))) {
            log.error("Actor token is not issued for the root tenant. Actor token issuer: {}, audience: {}.",
                    tokenClaims.getIssuer(),
                    tokenClaims.getAudience());
            throw InvalidTokenException.tokenInValid();
        }
    }

    /**
     * Required for every request handled by the else branch of validate; the custom IdP branch
     * does not call this.
     */
    private void validateAudience(final TokenRequest tokenRequest) {
        if (StringUtils.isBlank(tokenRequest.getAudience())) {
            log.error("Audience missing in the request");
            throw InvalidRequestException.forMissingAudience();
        }
    }

    private OidcTokenExchangeRequestMedia buildTokenExchangeRequest(final String accessToken, final String idToken,
                                                                    final String ipAddress, final String userAgent) {
        // Every exchange request carries the context parameter "vcsauth" set to true.
        return new OidcTokenExchangeRequestMedia().withAccessToken(accessToken)
                .withIdToken(idToken)
                .withIpAddress(ipAddress)
                .withUserAgent(userAgent)
                .withContextParameters(Map.of("vcsauth", true));
    }

    /**
     * Gathers the client and user contexts, request details and scope context into the one context
     * that evaluateScope later reads.
     */
    private OAuth2AuthenticationContext getOAuth2AuthenticationContext(OAuth2Client oAuth2Client, TokenRequest tokenRequest,
                                                                       OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext,
                                                                       OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext) {
        //If we receive an empty requested_token_type then type_access_token will be considered as default requested_token_type
        String requestedTokenType = StringUtils.isBlank(tokenRequest.getRequestedTokenType()) ?
                RequestedTokenType.OAUTH_REQUESTED_TOKEN_TYPE_ACCESS_TOKEN.toString() :
                tokenRequest.getRequestedTokenType();

        return new OAuth2AuthenticationContext()
                .withOAuth2ClientAuthenticationContext(oAuth2ClientAuthenticationContext)
                .withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext)
                .withOAuth2RequestContext(new OAuth2RequestContext()
                        .withSkipAddToken(tokenRequest.isSkipAddToken())
                        .withRequestedTokenType(requestedTokenType)
                        .withAudience(tokenRequest.getAudience())
                        .withSubjectTokenType(tokenRequest.getSubjectTokenType()))
                .withOAuth2ScopeContext(getScopeContext(oAuth2Client, tokenRequest));
    }

    private OAuth2ScopeContext getScopeContext(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
        // Keeps both the client's scopes and the raw requested scopes, which evaluateScope and
        // evaluateDelegateScope choose between; the grant type is always TOKEN_EXCHANGE.
        return new OAuth2ScopeContext()
                .withClientScope(oAuth2Client.scopes())
                .withTokenRequestScope(tokenRequest.getScope())
                .withGrantType(GrantType.TOKEN_EXCHANGE);
    }

    /**
     * Builds a login context for a token already issued by the provider, using its first auth type
     * marked as third-party-owned. An empty auth type list makes get(0) throw
     * IndexOutOfBoundsException.
     */
    private AuthenticationContext createAuthContextForAlreadyPerformedAuthentication(IdentityProvider identityProvider) {
        IdpAuthType idpAuthType = identityProvider.getIdpAuthTypes().get(0);
        AuthType authType = new AuthType(idpAuthType.getAuthTypeUuid(), AuthTypeOwner.THIRDPARTY);

        // The provider id, a fresh random UUID string and a null final argument are passed to the
        // constructor.
        AuthenticationContext authenticationContext = new AuthenticationContext(
                authType,
                Optional.of(identityProvider.getIdpId()),
                UUID.randomUUID().toString(),
                null);
        authenticationContext.withIdentityProvider(identityProvider);

        return authenticationContext;
    }

    @Override
    public CompletableFuture<OAuth2Client> validate(final TokenRequest tokenRequest) {
        // Custom IdP tokens skip the base validation of the calling client. The client is instead
        // the internal token-exchange client found in the tenant hierarchy, and its grant types
        // are checked by OAuth2Util.
        if (StringUtils.equals(SubjectTokenType.CUSTOM_IDP_ACCESS_TOKEN_OIDC.toString(), tokenRequest.getSubjectTokenType())) {
            return validateSubjectTokenType(tokenRequest)
                    .thenComposeAsync(this::validateSubjectToken, executor)
                    .thenComposeAsync(validatedRequest ->
                            oauth2ClientService.getOAuth2ClientInTenantHierarchy(tokenRequest.getTenantId(), VIDB_TOKEN_EXCHANGE_INTERNAL_CLIENT), executor)
                    .thenApplyAsync(OAuth2Util::validateGrantTypes, executor);
        } else {
            // All other types first pass base validation, then run these checks in order: client
            // grant types, subject type, subject token, actor type, actor token, audience. Each
            // check throws on failure, which fails the returned future.
            return super.validate(tokenRequest)
                    .thenApplyAsync(oAuth2Client -> {
                        oauth2ClientService.validateGrantTypes(oAuth2Client, tokenRequest.getTenantId());
                        validateSubjectTokenType(tokenRequest);
                        validateSubjectToken(tokenRequest);
                        validateActorTokenType(tokenRequest);
                        validateActorToken(tokenRequest, oAuth2Client);
                        validateAudience(tokenRequest);
                        return oAuth2Client;
                    }, executor);
        }
    }

}
