package com.vmware.vidm.federation.login;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepStatus;
import com.vmware.vidm.accesscontrol.model.testlogin.TestLoginValidationStepType;
import com.vmware.vidm.accesscontrol.testlogin.TestLoginValidationService;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.user.AbstractUserFetchException;
import com.vmware.vidm.auth.common.user.NoMatchingUserFoundException;
import com.vmware.vidm.auth.common.user.User;
import com.vmware.vidm.authcontrol.AuthenticateOperations;
import com.vmware.vidm.authcontrol.InternalAuthenticationRequestMedia;
import com.vmware.vidm.authcontrol.InternalAuthenticationResponseMedia;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScConflictException;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.authenticator.AuthenticationResponse;
import com.vmware.vidm.federation.authenticator.Authenticator;
import com.vmware.vidm.federation.authenticator.InvalidLoginContextIdException;
import com.vmware.vidm.federation.authenticator.MissingLoginContextIdException;
import com.vmware.vidm.federation.authenticator.embedded.EmbeddedAuthenticator;
import com.vmware.vidm.federation.authenticator.internal.InternalAuthenticator;
import com.vmware.vidm.federation.authenticator.internal.InternalAuthenticatorForLegacyConnector;
import com.vmware.vidm.federation.authenticator.oidc.OidcAuthenticator;
import com.vmware.vidm.federation.authenticator.oidc.OidcTokenExchangeRequest;
import com.vmware.vidm.federation.authenticator.oidc.OidcTokenExchangeUnexpectedException;
import com.vmware.vidm.federation.authenticator.oidc.ThirdPartyOidcAuthenticator;
import com.vmware.vidm.federation.authenticator.saml.SamlAuthenticator;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.gateway.InternalSamlResponseProcessOperations;
import com.vmware.vidm.federation.gateway.LocalUserAuthenticationOperations;
import com.vmware.vidm.federation.internal.InternalAuthenticationRequest;
import com.vmware.vidm.federation.internal.InternalAuthenticationResponse;
import com.vmware.vidm.federation.internal.UserIdentifierTO;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextManager;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.login.processor.AuthenticationResponseProcessor;
import com.vmware.vidm.federation.ruleset.AuthChoiceResolver;
import com.vmware.vidm.federation.ruleset.RulesetResolver;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.ruleset.model.DeviceType;
import com.vmware.vidm.federation.ruleset.model.ResolutionAction;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.federation.token.SessionTokenGenerator;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.utils.JitGroupMembershipUtils;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.federation.utils.OptionalUtils;

import io.vertx.core.json.JsonObject;

import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.net.URI;
import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Service that handles login flows
 *
 */
@Service
@Validated
public class LoginEventService {

    /**
     * This auth type name is used both as the metrics key and as the auth type name for local user
     * API logins.
     */
    static final String API_LOCAL_LOGIN_AUTH_TYPE_NAME = "SystemLogin";
    private final static Logger log = LoggerFactory.getLogger(LoginEventService.class);
    // values for the includeAuthenticationContext flag when loading a login context
    private static final boolean CLEAR_CURRENT_AUTH_CONTEXT = false;
    private static final boolean INCLUDE_CURRENT_AUTH_CONTEXT = true;
    /**
     * A success result built with this has no redirect target; the API callers of this class use
     * it.
     */
    private static final URI NO_DESTINATION = null;
    /**
     * The token value returned when the local user API is called without issueToken.
     */
    private static final Optional<SessionToken> NO_SESSION_TOKEN = Optional.empty();
    /**
     * Marks the success side of the connector SAML response pair.
     */
    private static final Throwable NO_EXCEPTION = null;
    private static final String ID_TOKEN = "id_token";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String TOKEN_TYPE = "token_type";
    /**
     * Always sent as the token type when OIDC tokens are repackaged for the authenticator.
     */
    private static final Object BEARER_TOKEN_TYPE = "Bearer";
    public static final String PROCESSING_ERROR = "Something is wrong while processing the payload during token exchange flow";
    public static final String UNEXPECTED_FAILURE_MESSAGE = "Unexpected processing failure occurred during token exchange flow";

    @Autowired
    private LoginFlowService loginFlowService;
    @Autowired
    private RulesetResolver rulesetResolver;
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;
    @Autowired
    private LoginContextManager loginContextManager;
    @Autowired
    private UserIdentifierHintResolver userIdentifierHintResolver;
    @Autowired
    private SessionTokenGenerator sessionTokenGenerator;
    @Autowired
    private AuthenticationResponseProcessor authenticationResponseProcessor;
    @Autowired
    private VidmConfigProvider vidmConfigProvider;
    @Autowired
    private UserFetcher userFetcher;
    @Autowired
    private InternalSamlResponseProcessOperations internalSamlResponseProcessOperations;
    @Autowired
    private LocalUserAuthenticationOperations localUserAuthenticationOperations;
    @Autowired
    private AuthenticateOperations authenticationOperations;
    @Autowired
    private MetricsPublisherUtil metricsPublisherUtil;

    @Autowired
    private SamlAuthenticator samlAuthenticator;
    @Autowired
    private InternalAuthenticator internalAuthenticator;
    @Autowired
    private InternalAuthenticatorForLegacyConnector internalAuthenticatorForLegacyConnector;
    @Autowired
    private OidcAuthenticator oidcAuthenticator;
    @Autowired
    private ThirdPartyOidcAuthenticator thirdPartyOidcAuthenticator;
    @Autowired
    private TenantConfigProvider tenantConfigProvider;
    @Autowired
    private AuthChoiceResolver authChoiceResolver;
    @Autowired
    private EmbeddedAuthenticator embeddedAuthenticator;
    @Autowired
    private TestLoginValidationService testLoginValidationService;

    /**
     * Method for user login based on an access token received from an external source.
     * @param tenantId tenant Id of the tenant for which the login is requested
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param externalAccessTokenAuthRequest Map containing external access token auth request.
     *                                       Key specifies the parameter name and
     *                                       the value provides the parameter value.
     * @return
     * LoginResponse representing the result of login
     */
    public CompletableFuture<LoginResponse> loginWithExternalAccessToken(
            final String tenantId,
            final RequestContext requestContext,
            Map<String, String> externalAccessTokenAuthRequest) {
        //Form attributes for the authentication response
        AuthType authType = ServiceConstants.EXTERNAL_ACCESS_TOKEN_AUTH_TYPE;
        // This fixed display name and SAML authn context class are stamped on the resulting
        // authentication response.
        String authTypeName = "identityProvider.embedded.authMethod.airwatchExternalAccessToken";
        String samlAuthnContext = "urn:vmware:names:ac:classes:AirWatchExtAccessTokenAuth";

        //Call class method to create a new login context.
        return loginContextManager.newLoginContext(new LoginContext.Builder(tenantId, requestContext).asApiCall())
                .thenCompose((LoginContext loginContext) -> {
            // The external token parameters go unchanged into the request as user attributes. The
            // new context's UUID ties the internal response back to this login.
            return authenticationOperations.forTenant(tenantId)
                    .internalLogin(new InternalAuthenticationRequestMedia(new InternalAuthenticationRequest(tenantId, loginContext.getContextUuid(), authType.getAuthTypeId())
                            .withUserAttributes(externalAccessTokenAuthRequest)))
                    .thenApply(InternalAuthenticationResponseMedia::getInternalAuthenticationResponse)
                    .thenApply((InternalAuthenticationResponse response) ->
                            internalAuthenticator.toAuthenticationResponse(
                                    response, authType, authTypeName, samlAuthnContext)
                    )
                    .thenCompose((AuthenticationResponse authnResponse) ->
                            authenticationResponseProcessor.processAuthenticationResponse(
                                    tenantId, loginContext, authnResponse)
                    )
                    .thenApply(this::checkUpdatedLoginContextForExternalAccessTokenApiResponse)
                    .thenComposeAsync(
                            (LoginContext updatedLoginContext) -> {
                                // get(0) cannot fail here, because the check before it guarantees
                                // at least one successful auth context. The allow window runs from
                                // that first auth time for the local admin TTL.
                                LocalDateTime authTime = updatedLoginContext.getSuccessfulAuthContextList().get(0).getAuthTime();
                                return sessionTokenGenerator.generateToken(updatedLoginContext, RulesetResolutionResult
                                        .allowResult(authTime,
                                                authTime.plusSeconds(ServiceConstants.LOCAL_ADMIN_RULE_RESOLUTION_TTL_SECONDS.intValue()))
                                );
                            }, executor
                    )
                    .thenApply(sessionToken -> new LoginSuccessResult(NO_DESTINATION, Optional.of(sessionToken)))
                    .thenApply(LoginResponse::newLoginSuccessResult);
        });
    }

    /**
     * For the external token API, any failed auth context wins and becomes an access denial. When
     * there are no failures, at least one success is required. Returning the context guarantees
     * that the success list is non-empty, which the token step relies on.
     */
    private LoginContext checkUpdatedLoginContextForExternalAccessTokenApiResponse(LoginContext updatedLoginContext) {
        List<FailedAuthContext> failedAuthContexts = updatedLoginContext.getFailedAuthContextList();
        List<SuccessAuthContext> successfulAuthContexts = updatedLoginContext.getSuccessfulAuthContextList();

        if (failedAuthContexts.isEmpty()) {
            if (successfulAuthContexts.isEmpty()) {
                throw new IllegalArgumentException("Both successful auth context and failed auth context are missing. ");
            }
            else {
                return updatedLoginContext;
            }
        } else {
            // Only the first failure's code decides the deny reason.
            throw new AccessDeniedException(
                    this.getDenyReasonCodeFromFailureCode(failedAuthContexts.get(0).getFailureCode()),
                    updatedLoginContext);
        }
    }

    /**
     * Only a missing auth configuration or a domain mismatch counts as a configuration error.
     * Every other failure code, including ones added later, maps to AUTH_FAILED.
     */
    private DenyReasonCode getDenyReasonCodeFromFailureCode(AuthFailureCode failureCode) {
        switch (failureCode) {
            case AUTH_CONFIG_NOT_FOUND:
            case DOMAIN_RECEIVED_MISMATCHES_CONFIG:
                return DenyReasonCode.CONFIG_ERROR;
            default:
                return DenyReasonCode.AUTH_FAILED;
        }
    }

    /**
     * Method for local admin login
     * @param tenantId tenant Id of the tenant for which the login is requested
     * @param requestContext Context information about the request (url, domain, IP address etc)
     */
    public CompletableFuture<LoginResponse> loginAsLocalAdmin(String tenantId, RequestContext requestContext) {
        // Local admin logins always target the admin UI home. The builder is assembled on the
        // executor.
        return CompletableFuture.supplyAsync(() ->
                new LoginContext.Builder(tenantId, requestContext).withLocalAdminLogin(Boolean.TRUE).withDestination(ServiceConstants.ADMIN_UI_HOME.toString()),
                executor).thenCompose((LoginContext.Builder loginContextBuilder) ->
                vidmConfigProvider.getLocalDomainName(tenantId).thenApply(loginContextBuilder::withDomainHint)
        ).thenCompose((LoginContext.Builder loginContextBuilder) -> {
            // The tenant's local domain is set as the domain hint before the context is created,
            // so the flow starts in that domain.
            return loginContextManager.newLoginContext(loginContextBuilder);
        }).thenCompose(loginFlowService::doLogin);
    }

    /**
     * Method for API local user login
     * @param tenantId tenant Id of the tenant for which the login is requested
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param username user name of the local user to be authenticated
     * @param password password of the local user to be authenticated
     * @param domainOptional represents the domain the local user belongs to. If not present, assumption is the user belongs to default local domain
     * @param issueToken if true, login is complete with session token generation otherwise login ends with just authentication without any session token issuance
     */
    public CompletableFuture<LoginResponse> localUserApilogin(String tenantId, RequestContext requestContext,
                                                                 String username, String password, Optional<String> domainOptional, boolean issueToken) {
        // Taken once, in UTC, before any async step. The same instant becomes the auth time and
        // the start of the fallback policy window. For example, a 10:00:00 login with a TTL of 300
        // seconds is allowed until 10:05:00.
        LocalDateTime currentTime = LocalDateTime.now(Clock.systemUTC());
        return loginContextManager.newLoginContext(new LoginContext.Builder(tenantId, requestContext).asApiCall())
                .thenCompose((LoginContext loginContext) -> {
            // Order matters: the tenant must allow system login before the domain is checked, and
            // the domain must be checked before credentials are tried.
            return checkAndThrowIfSystemLoginDisabled(tenantId).thenCompose(ignore ->
                    validateAndGetDefaultLocalDomainForTenant(tenantId, domainOptional).thenComposeAsync(
                            (String localDomain) -> {
                                return authenticateLocalUser(tenantId, localDomain, username, password, currentTime)
                                        .thenComposeAsync((AuthenticationResponse authenticationResponse) -> {
                                            // The local authentication response is recorded in the
                                            // context first; handleFailedAuthInLocalUserApi then
                                            // turns a missing success into an exception.
                                            return authenticationResponseProcessor
                                                    .processAuthenticationResponse(loginContext.getTenantId(), loginContext, authenticationResponse)
                                                    .thenApply(this::handleFailedAuthInLocalUserApi);
                                        }, executor).thenCompose(updatedLoginContext -> {

                                    // When issueToken is false, no policy is resolved and the
                                    // success result carries an empty token.
                                    if (issueToken) {
                                        return rulesetResolver.resolve(loginContext.getTenantId(), loginContext).thenApply(resolutionContext -> {
                                            log.info("System login policy resolution result: {}", resolutionContext.getResolutionResult().getResolutionAction());
                                            // Only an ALLOW result is kept. Any other action, or a
                                            // failed resolution, falls back to an allow window
                                            // based on currentTime and the local admin TTL, so a
                                            // token is still issued in both cases.
                                            return Optional.of(resolutionContext.getResolutionResult())
                                                    .filter(result -> result.getResolutionAction() == ResolutionAction.ALLOW);
                                        }).exceptionally(ex -> {
                                            String exceptionString = ex.toString();
                                            log.info("Failed to resolve policy during system login: {}", exceptionString);
                                            return Optional.empty();
                                        }).thenCompose(resolutionResultOpt -> {
                                            return sessionTokenGenerator.generateToken(updatedLoginContext, resolutionResultOpt
                                                    .orElse(RulesetResolutionResult.allowResult(currentTime,
                                                            currentTime.plusSeconds(ServiceConstants.LOCAL_ADMIN_RULE_RESOLUTION_TTL_SECONDS.intValue()))));
                                        }).thenApplyAsync(Optional::of, executor);
                                    }
                                    return CompletableFuture.completedFuture(NO_SESSION_TOKEN);
                                }).thenApply(sessionTokenOpt ->
                                        new LoginSuccessResult(NO_DESTINATION, sessionTokenOpt)).thenApply(LoginResponse::newLoginSuccessResult);
                            }, executor
                    ).exceptionally(ex -> {
                        // Maps outcomes for the API caller. Denied access becomes an
                        // invalid-credentials error, and credential and domain errors pass through
                        // unchanged. Everything else is wrapped in UnexpectedRuntimeException,
                        // including LocalUserApiAuthenticationFailedException from
                        // handleFailedAuthInLocalUserApi. LoginDisabledException is raised before
                        // this handler is attached, so it is not rewrapped.
                        Throwable cause = ExceptionUtils.cleanseTop(ex);
                        if (cause instanceof AccessDeniedException) {
                            throw new InvalidLocalUserCredentialsException(cause);
                        } else if (cause instanceof InvalidLocalUserCredentialsException || cause instanceof InvalidLocalUserDomainException) {
                            throw (RuntimeException) cause;
                        } else {
                            throw new UnexpectedRuntimeException(cause);
                        }
                    })
            );
        });
    }

    /**
     * Completes normally when the tenant's system login flag is true, or when org IAM mode is
     * enabled. Otherwise it fails with LoginDisabledException. A null flag counts as false.
     */
    private CompletableFuture<Void> checkAndThrowIfSystemLoginDisabled(String tenantId) {
        return tenantConfigProvider.isSystemLoginEnabled(tenantId).thenCompose(isTenantSystemLoginEnabled -> {
            if (Boolean.TRUE.equals(isTenantSystemLoginEnabled)) {
                return CompletableFutures.COMPLETED_VOID_FUTURE;
            } else {
                // IAM mode is only queried when system login is off.
                return tenantConfigProvider.isOrgIamModeEnabled(tenantId).thenApply(isIamModeEnabled -> {
                    if (Boolean.TRUE.equals(isIamModeEnabled)) {
                        return null;
                    }
                    log.warn("Failing login as system login flag is disabled for the tenant: {}", tenantId);
                    throw new LoginDisabledException();
                });
            }
        });
    }

    /**
     * A single successful auth context is enough. Otherwise the first failed context decides the
     * outcome. An unexpected processing failure gives LocalUserApiAuthenticationFailedException,
     * and every other failure code gives invalid credentials. Having neither list filled is
     * treated as an illegal state.
     */
    private LoginContext handleFailedAuthInLocalUserApi(LoginContext loginContext) {
        if (!loginContext.getSuccessfulAuthContextList().isEmpty()) {
            // Any successful auth type is enough
            return loginContext;
        } else {
            FailedAuthContext failedAuthContext = loginContext.getFailedAuthContextList().stream().findFirst()
                    .orElseThrow(() -> new IllegalStateException("Failed auth context expected when authentication is not successful for local user Api login"));
            if (failedAuthContext.getFailureCode() != AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING) {
                log.info("Local user login Api failed with for reason : {}", failedAuthContext.getFailureCode());
                throw new InvalidLocalUserCredentialsException(new AccessDeniedException(DenyReasonCode.AUTH_FAILED, loginContext));
            }
            throw new LocalUserApiAuthenticationFailedException();
        }
    }

    /**
     * This future never completes exceptionally. A transport or service failure becomes a
     * FailedAuthContext with UNEXPECTED_FAILURE_DURING_PROCESSING. A false or null result becomes
     * AUTHENTICATION_FAILURE. Both failure contexts carry the local domain and the username, so
     * later steps can report who failed.
     */
    private CompletableFuture<AuthenticationResponse> authenticateLocalUser(String tenantId, String localDomain,
                                                                            String username, String password, LocalDateTime authTime) {
        AuthType authType = ServiceConstants.LOCAL_PASSWORD_AUTH_TYPE;
        String authTypeName = API_LOCAL_LOGIN_AUTH_TYPE_NAME;
        String samlAuthNContext = "urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport";
        return localUserAuthenticationOperations.authenticate(new LocalUserAuthenticationOperations.LocalUserAuthenticationRequest(tenantId)
                .withUsername(username).withPassword(password).withDomain(localDomain))
                .thenApply((Boolean success) -> {
                    // Success and failure metrics are counted only when the call returned a
                    // result; an exception adds no metric.
                    if (Boolean.TRUE.equals(success)) {
                        metricsPublisherUtil.addAuthenticationSuccess(authTypeName);
                        return new AuthenticationResponse(new SuccessAuthContext(authType,
                                samlAuthNContext, authTime, username, "userName", Collections.singletonMap("domain",
                                localDomain)));
                    } else {
                        log.info("Authentication of local user failed due to invalid credentials");
                        metricsPublisherUtil.addAuthenticationFailure(authTypeName);
                        return new AuthenticationResponse(
                                new FailedAuthContext(authType, samlAuthNContext, authTime,
                                        AuthFailureCode.AUTHENTICATION_FAILURE, Optional.empty(), Optional.of(localDomain),
                                        Optional.of(new UserIdentifierTO("userName", username))));
                    }
                }).exceptionally((Throwable ex) -> {
                    // The domain and user identifier are kept on the unexpected-failure context as
                    // well, matching the plain credential failure.
                    Throwable cause = ExceptionUtils.cleanseTop(ex);
                    log.error("Unexpected error during local user Api authentication", cause);
                    return new AuthenticationResponse(new FailedAuthContext(authType, samlAuthNContext, authTime,
                            AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING, Optional.empty(), Optional.of(localDomain),
                            Optional.of(new UserIdentifierTO("userName", username))));
                });
    }

    /**
     * Clears the user information collected in the context designated by
     * either the context UUID, the contextUUID present in the RelayState,
     * or a new context is created if neither is present.
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Request context
     * @param loginContextUuid Context UUID
     * @param relayState relay state in case of SAML authn
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> clearUserInformationAndAuthContext(String tenantId,
                                                                               RequestContext requestContext,
                                                                               @Nullable UUID loginContextUuid,
                                                                               @Nullable String relayState) {
        // The context UUID takes precedence, and the relay state is consulted only when no UUID is
        // given. The current auth context is not loaded, so an auth in progress is dropped.
        log.info("Clearing all hints and restarting login for contextId: {}, relayState: {}", loginContextUuid, relayState);
        // A local admin context is never reused here; restarting one always creates a fresh,
        // ordinary login context. A missing or unloadable context also gets a new one.
        return getLoginContextOptional(
                tenantId,
                Optional.ofNullable(loginContextUuid).map(UUID::toString).orElseGet(
                        () -> getLoginContextIdFromSamlRelayState(relayState).map(UUID::toString).orElse(null)
                ),
                requestContext,
                CLEAR_CURRENT_AUTH_CONTEXT
        ).thenComposeAsync(
                optionalContext -> optionalContext.filter(context -> !context.isLocalAdminLogin())
                            .map(loginContextManager::clearUserAndAuthContextInformation)
                            .map(CompletableFuture::completedFuture)
                            .orElseGet(() -> loginContextManager.newLoginContext(new LoginContext.Builder(tenantId, requestContext))
        ), executor).thenCompose(loginFlowService::doLogin);
    }

    /**
     * Creates a new login context from the login request and its user identifier and domain hints,
     * then continues the login
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param loginRequest Login request
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> beginNewLogin(String tenantId,
                                                          LoginRequest loginRequest,
                                                          RequestContext requestContext) {
        // A null force-new-authentication flag is treated as false.
        return CompletableFuture.supplyAsync(() ->
                        new LoginContext.Builder(tenantId, requestContext)
                                .withDestination(loginRequest.getDestination())
                                .withEncodedInvalidDestination(loginRequest.getEncodedInvalidDestination())
                                .withReturnFailureResponse(loginRequest.getReturnFailureResponse())
                                .withIsForceAuth(
                                        Optional.ofNullable(loginRequest.getForceNewAuthentication()).orElse(false))
                                .withForceAuthRequestContext(loginRequest.getForceAuthRequestContext())
                                .withResourceUuid(loginRequest.getResourceUuid())
                                .withIsWindows10Enrollment(loginRequest.isWindows10Enrollment())
                                .withRequestParameters(loginRequest.getRequestParameters())
                                .withEnrollmentStatus(loginRequest.getEnrollmentStatus()), executor)
                .thenCompose((LoginContext.Builder loginContextBuilder) -> {
                    // The left side is an optional user identifier hint and the right side an
                    // optional domain hint. Each is applied only when present.
                    return userIdentifierHintResolver.resolve(tenantId, loginRequest).thenApply(userIdentifierAndDomainHintsPair -> {
                        userIdentifierAndDomainHintsPair.getLeft().ifPresent(loginContextBuilder::withUserIdentifier);
                        userIdentifierAndDomainHintsPair.getRight().ifPresent(loginContextBuilder::withDomainHint);
                        return loginContextBuilder;
                    });
                })
                .thenCompose((LoginContext.Builder loginContextBuilder) -> {
                    // The context is created only after the hints are resolved, so they are part
                    // of it from the start.
                    return loginContextManager.newLoginContext(loginContextBuilder);
                })
                .thenCompose(loginFlowService::doLogin);
    }

    /**
     * Processes user input received in a login context
     * If provided, the domain or userIdentifier is recorded in the context before continuing
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param loginContextId The context UUID
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param domainInput domain supplied by the user
     * @param userIdentifierOpt userIdentifier supplied by the user
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution
     * using the update parameters.
     */
    public CompletableFuture<LoginResponse> processUserInput(String tenantId,
                                                             String loginContextId,
                                                             RequestContext requestContext,
                                                             Optional<String> domainInput,
                                                             Optional<UserIdentifier> userIdentifierOpt,
                                                             Optional<User> userOpt,
                                                             Optional<AbstractUserFetchException> userFetchExceptionOptional) {
        // The steps run in order: the domain hint is applied before the user identifier, and a
        // user-fetch exception is checked only after both updates. An unknown or unloadable
        // context ID starts a new context. An invalid-user-identifier failure from any step before
        // the handler is passed to handleInvalidUserIdentifierException, which supplies a
        // replacement response future.
        return getOrCreateLoginContext(tenantId, loginContextId, requestContext, CLEAR_CURRENT_AUTH_CONTEXT)
                .thenApply(
                        loginContext -> domainInput
                                .map(domain -> loginContextManager.updateDomainHint(loginContext, domain))
                                .orElse(loginContext)
                )
                .thenApply(
                        updatedLoginContext -> userIdentifierOpt.map(userIdentifier -> loginContextManager
                                .updateUserIdentifier(
                                        updatedLoginContext,
                                        userIdentifier,
                                        userOpt.map(userFetcher::toUserContext)
                                )
                        ).orElse(updatedLoginContext)
                ).thenApply(
                        updatedLoginContext -> handleUserInputExceptionIfPresent(updatedLoginContext, userFetchExceptionOptional)
                ).thenCompose(loginFlowService::doLogin)
                .thenApply(CompletableFuture::completedFuture)
                .exceptionally(loginFlowService::handleInvalidUserIdentifierException)
                .thenCompose(Function.identity());
    }

    /**
     * Handles a redirection from an application that provides a relay state.
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param relayState relay state provided by application
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> loginWithRelayState(String tenantId,
                                                                RequestContext requestContext,
                                                                String relayState) {
        // Parsing the relay state runs on the executor. An unusable relay state just means a new
        // context is created.
        return CompletableFuture.supplyAsync(() -> getLoginContextIdFromSamlRelayState(relayState), executor)
                .thenComposeAsync(loginContextIdOptional ->
                        getOrCreateLoginContext(
                                tenantId,
                                loginContextIdOptional.map(UUID::toString).orElse(null),
                                requestContext,
                                CLEAR_CURRENT_AUTH_CONTEXT),
                        executor)
                .thenComposeAsync(loginFlowService::doLogin, executor);
    }

    /**
     * A missing matching user is only logged and the login continues. Any other fetch failure
     * aborts with InvalidUserIdentifierException, which the caller's handler turns into a
     * response.
     */
    private LoginContext handleUserInputExceptionIfPresent(
            LoginContext loginContext,
            Optional<AbstractUserFetchException> userFetchExceptionOptional
    ) {
        userFetchExceptionOptional.ifPresent(ex -> {
            if (ex instanceof NoMatchingUserFoundException) {
                log.warn("No matching user for identifier input for context: {}", loginContext.getContextUuid());
            } else {
                log.info("failed to resolve user input: {}", ex.getClass().getName());
                throw new InvalidUserIdentifierException(loginContext, ex);
            }
        });
        return loginContext;
    }

    /**
     * Proceed with auth prompting in case of a fallback authentication configured.
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextId loginContextId is used to determine if the login flow is already in process
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> processFallbackAuthPrompt(String tenantId,
                                                                      RequestContext requestContext,
                                                                      String loginContextId) {
        // Unlike most flows, a missing or unloadable context does not fail. It starts a new login,
        // and the fallback mark is applied only to an existing context.
        return getLoginContextOptional(tenantId, loginContextId, requestContext,
                INCLUDE_CURRENT_AUTH_CONTEXT)
                .thenComposeAsync(optionalContext -> optionalContext.map(LoginContext::asFallbackAuthPrompted)
                                .map(CompletableFuture::completedFuture)
                                .orElseGet(() -> loginContextManager.newLoginContext(new LoginContext
                                        .Builder(tenantId, requestContext))),
                        executor)
                .thenCompose(loginFlowService::doLogin);
    }

    /**
     * Processes the response from the embedded authenticator with the AuthenticationProcessor
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextUuid Context UUID
     * @param responseString Response string
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     * The login proceeds depending on input from user
     */
    public CompletableFuture<LoginResponse> processEmbeddedResponse(final String tenantId,
                                                                    final RequestContext requestContext,
                                                                    final String loginContextUuid,
                                                                    final String responseString) {
        // Embedded responses are validated as LDAP, so they are accepted only while an LDAP-type
        // IDP auth is in progress.
        return getOrCreateLoginContext(tenantId, loginContextUuid, requestContext, INCLUDE_CURRENT_AUTH_CONTEXT)
                .thenComposeAsync(loginContext ->
                                processAuthenticationResponse(
                                        loginContext,
                                        embeddedAuthenticator,
                                        responseString,
                                        Optional.of(IdpType.LDAP)),
                        executor);
    }

    /**
     * Processes the response from OIDC. Uses OIDCAuthenticator.
     * @param tenantId tenant Id
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextUuid Context UUID
     * @param responseString Response string
     * @return The LoginResponse resulting after processing the response
     * from the AuthenticationProcessor
     */
    public CompletableFuture<LoginResponse> processOidcResponse(final String tenantId,
                                                                final RequestContext requestContext,
                                                                final String loginContextUuid,
                                                                final String responseString) {
        return getOrCreateLoginContext(tenantId, loginContextUuid, requestContext, INCLUDE_CURRENT_AUTH_CONTEXT)
                .thenComposeAsync(loginContext -> {
                    // The callback step is recorded before the cookie and auth state checks, so it
                    // is recorded even if they reject the request. The response map is supplied
                    // lazily.
                    testLoginValidationService.addStepByLoginContext(
                        loginContext,
                        TestLoginValidationStepType.OIDC_REDIRECT_CALLBACK,
                        TestLoginValidationStepStatus.SUCCESS,
                        () -> Map.of("response", responseString)
                    );
                    // The cookie check comes before the auth state check; both only act when an
                    // auth is in progress.
                    validateThatCookiesAreReceived(loginContext);
                    validateAuthStateInCookie(loginContext);
                    // A callback with no auth in progress is not processed as a response; the
                    // login simply continues.
                    if (!loginContext.getCurrentAuthContext().isPresent()) {
                        log.info("There is no authentication currently in-progress for loginContextUuid {}",
                                loginContext.getContextUuid());

                        //Since no authentication is in progress, continue login flow with next steps
                        return loginFlowService.doLogin(loginContext);
                    }
                    return processAuthenticationResponse(loginContext, oidcAuthenticator, responseString, Optional.of(IdpType.OIDC));
                }, executor);
    }

    /**
     * Processes the response from third party OIDC. Uses ThirdPartyOidcAuthenticator.
     * @param tenantId tenant Id
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextUuid Context UUID
     * @param idpDetails details of the IDP
     * @param idpAccessToken idpAccessToken
     * @return The LoginResponse resulting after processing the response
     * from the AuthenticationProcessor
     */
    public CompletableFuture<LoginResponse> processOidcResponseOfThirdPartyRequest(String tenantId,
                                                                RequestContext requestContext,
                                                                String loginContextUuid,
                                                                AuthenticationContext idpDetails,
                                                                String idpAccessToken) {
        // An unknown context ID yields a fresh context. Its authentication context is then set
        // from the supplied IDP details before the token is processed.
        return getOrCreateLoginContext(tenantId, loginContextUuid, requestContext, INCLUDE_CURRENT_AUTH_CONTEXT).thenComposeAsync(loginContext -> {

            loginContextManager.updateAuthenticationContext(loginContext, idpDetails);

            // The access token is validated as an OIDC response against the IDP details just set.
            return processAuthenticationResponse(loginContext, thirdPartyOidcAuthenticator, idpAccessToken, Optional.of(IdpType.OIDC));
        }, executor);

    }

    /**
     * Method to handle Oidc Token Exchange request
     * @param tenantId tenant Id
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param oidcTokenExchangeRequest pojo representation of tokens received from Third party IDP
     * @return LoginResponse representing the result of the token exchange
     */
    public CompletableFuture<LoginResponse> processOidcTokenExchange(final String tenantId,
                                                                             final RequestContext requestContext,
                                                                             @Valid OidcTokenExchangeRequest oidcTokenExchangeRequest) {
        // Token exchange first runs doLogin, only so that the policy selects an auth context. That
        // response is discarded. The selected context must be backed by an OIDC identity provider;
        // anything else is a configuration error.
        return loginContextManager.newLoginContext(
                new LoginContext
                        .Builder(tenantId, requestContext)
                        .asTokenExchange()
                        .withRequestParameters(getContextParametersMap(oidcTokenExchangeRequest)))
                .thenComposeAsync(
                        loginContext -> loginFlowService.doLogin(loginContext)
                                .thenCompose(loginResponse -> {
                                    // A token exchange that policy did not route to any
                                    // authentication fails here.
                                    AuthenticationContext authenticationContext = OptionalUtils.get(
                                            loginContext.getCurrentAuthContext(),
                                            "Current authentication context for Token Exchange flow is missing");
                                    if (authenticationContext.getIdentityProvider().filter(
                                            identityProvider -> identityProvider.getIdpType().equals(IdpType.OIDC)).isPresent()) {
                                        // The supplied tokens are rebuilt as a JSON body with
                                        // access_token, id_token and a Bearer token_type, so the
                                        // normal OIDC authenticator can process them.
                                        String jsonResponseString = getOidcTokensAsString(oidcTokenExchangeRequest);
                                        return processAuthenticationResponse(
                                                loginContext,
                                                oidcAuthenticator,
                                                jsonResponseString,
                                                Optional.of(IdpType.OIDC))
                                                .thenCompose((LoginResponse loginResponseAfterProcessing) -> {
                                                    // Any result other than success, such as another
                                                    // prompt, cannot be returned to a token exchange
                                                    // caller, so it is converted into an exception.
                                                    if (loginResponseAfterProcessing.getLoginSuccessResult().isPresent()) {
                                                        return CompletableFuture.completedFuture(loginResponseAfterProcessing);
                                                    } else {

                                                        return checkFailedAuthContextAndThrowException(loginContext);
                                                    }
                                                });
                                    } else {
                                        throw new AccessDeniedException(DenyReasonCode.CONFIG_ERROR, loginContext);
                                    }
                                }), executor);
    }

    /**
     * Continues a login with the supplied device type.
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextUuid Context UUID
     * @param deviceType device type
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> processDeviceTypeResponse(
            final String tenantId,
            final RequestContext requestContext,
            final String loginContextUuid,
            final DeviceType deviceType) {
        // The device type is stored on the context before doLogin, so later steps of this login
        // can read it.
        return getOrCreateLoginContext(tenantId, loginContextUuid, requestContext, INCLUDE_CURRENT_AUTH_CONTEXT)
                .thenComposeAsync(loginContext ->
                        {
                            //Supply device type to save in context so it can be used by subsequent steps
                            return loginFlowService.doLogin(loginContext.withDeviceType(Optional.of(deviceType)));
                        }
                        ,
                        executor
                );
    }

    /**
     * Processes an auth type choice display request. If the context contains auth choice information, this method
     * will return that information in the login response. If not, the login flow will continue based on
     * policy evaluation.
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextUuid Context UUID
     * @return The LoginResponse with the auth choice information, or the result of continuing the login
     */
    public CompletableFuture<LoginResponse> processAuthTypeChoiceDisplayRequest(final String tenantId,
                                                                                final RequestContext requestContext,
                                                                                final String loginContextUuid) {
        // The current auth context is cleared. If no choices can be displayed, the login continues
        // as if no choice had been offered.
        return getOrCreateLoginContext(tenantId, loginContextUuid, requestContext, CLEAR_CURRENT_AUTH_CONTEXT)
                .thenCompose(loginContext ->
                        authChoiceResolver.getAuthTypeDisplayInfo(tenantId, loginContext.getAuthTypeChoices())
                                .thenCompose(authChoices -> authChoices.isEmpty() ?
                                        loginFlowService.doLogin(loginContext)
                                        : CompletableFuture.supplyAsync(() -> LoginResponse.newAuthChoiceInfo(authChoices), executor)));
    }

    /**
     * Processes and auth type chosen by the user, and continues the login
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param loginContextUuid Context UUID
     * @param authType Chosen authentication type ID
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> processAuthTypeChoiceResponse(final String tenantId,
                                                                          final RequestContext requestContext,
                                                                          final String loginContextUuid,
                                                                          final UUID authType) {
        // If the ID is missing or unknown, a new context is returned. The choice is applied only
        // when the returned context has the requested UUID, compared as its canonical string form.
        return getOrCreateLoginContext(tenantId, loginContextUuid, requestContext, INCLUDE_CURRENT_AUTH_CONTEXT)
                .thenComposeAsync(loginContext -> {
                    //A new login context may be passed in if the loginContextId is not found, in which case ignore the auth choice
                    if (loginContext.getContextUuid().toString().equals(loginContextUuid)) {
                        loginContext = loginContext.withAuthTypeChoice(authType);
                    } else {
                        log.warn("Auth choice attempted against new login context, ignoring");
                    }
                    return loginFlowService.doLogin(loginContext);
                }, executor);
    }

    /**
     * Processes a SAML response from a foreign IDP and proceeds with the login
     *
     * @param tenantId Tenant ID of the authn request
     * @param relayState RelayState passed by remote service provider
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param samlResponse Response received from SAML IDP
     * @param destinationInRelayState destination which the user wants to visit
     * @return The LoginResponse consisting of forms and options gathered from authenticators and policy resolution.
     */
    public CompletableFuture<LoginResponse> processSamlResponse(String tenantId,
                                                                String relayState,
                                                                RequestContext requestContext,
                                                                String samlResponse,
                                                                String destinationInRelayState) {
        // A relay state without a valid context ID starts a new context that uses the destination
        // from the relay state. A valid ID whose context cannot be loaded also starts a new
        // context, but without that destination.
        return CompletableFuture.supplyAsync(() -> getLoginContextIdFromSamlRelayState(relayState), executor)
                .thenComposeAsync(loginContextIdOptional ->
                                loginContextIdOptional.map(loginContextUuid ->
                                        getOrCreateLoginContext(tenantId, loginContextUuid.toString(),
                                                requestContext, INCLUDE_CURRENT_AUTH_CONTEXT))
                                .orElseGet(() -> loginContextManager.newLoginContext(new LoginContext.Builder(tenantId, requestContext)
                                        .withDestination(destinationInRelayState)))
                                .thenCompose(loginContext -> processSamlResponse(relayState, samlResponse, loginContext)),
                        executor
                );
    }

    /**
     * The cookie check runs before the response is routed.
     */
    private CompletionStage<LoginResponse> processSamlResponse(String relayState, String samlResponse, LoginContext loginContext) {
        validateThatCookiesAreReceived(loginContext);
        Optional<AuthenticationContext> authenticationContext = loginContext.getCurrentAuthContext();
        // An INTERNAL auth in progress means the SAML response comes through a connector and is
        // forwarded. Everything else, including no auth in progress, goes to the SAML
        // authenticator.
        if (authenticationContext.isPresent() && authenticationContext.get().getAuthType().getOwner() == AuthTypeOwner.INTERNAL) {
            return processConnectorSamlResponse(loginContext, samlResponse, relayState);
        } else {
            return processAuthenticationResponse(loginContext, samlAuthenticator, samlResponse, Optional.of(IdpType.SAML));
        }
    }

    /**
     * Processes an internal authentication JWT for the auth in progress in the given context.
     */
    public CompletableFuture<LoginResponse> processInternalAuthentication(String tenantId,
                                                                          String loginContextId,
                                                                          RequestContext requestContext,
                                                                          String internalAuthjwt) {
        return getOrCreateLoginContext(tenantId, loginContextId, requestContext, INCLUDE_CURRENT_AUTH_CONTEXT)
                .thenComposeAsync(loginContext -> {
                    // Cookies must be present before an in-progress auth is looked at; without
                    // them the request is denied.
                    validateThatCookiesAreReceived(loginContext);
                    if (!loginContext.getCurrentAuthContext().isPresent()) {
                        log.info("There is no authentication currently in-progress for loginContextUuid {}",
                                loginContextId);

                        //Since no authentication is in progress, continue login flow with next steps
                        return loginFlowService.doLogin(loginContext);
                    }
                    AuthenticationContext authenticationContext = loginContext.getCurrentAuthContext().get();
                    // A deny reason recorded when the user fetch failed ends the login here,
                    // before the JWT is processed.
                    if (authenticationContext.getDenyReasonForUserFetchFailure() != null) {
                        log.info("Failing login due to {}", authenticationContext.getDenyReasonForUserFetchFailure());
                        throw new AccessDeniedException(authenticationContext.getDenyReasonForUserFetchFailure(), loginContext);
                    }
                    // No IDP type is passed, so validation accepts this only while an INTERNAL
                    // auth type is in progress.
                    return processAuthenticationResponse(loginContext, internalAuthenticator, internalAuthjwt, Optional.empty());
                }, executor);
    }

    /**
     * Continues the login after the login disclaimer is accepted.
     *
     * @param tenantId The tenant Id of the org to which the user is trying to log in to
     * @param requestContext Context information about the request (url, domain, IP address etc)
     * @param contextId Context UUID
     */
    public CompletableFuture<LoginResponse> processLoginDisclaimerAccept(String tenantId,
                                                                         RequestContext requestContext,
                                                                         String contextId) {
        // The current auth context is cleared, and acceptance is recorded before the login
        // continues.
        return getOrCreateLoginContext(tenantId, contextId, requestContext, CLEAR_CURRENT_AUTH_CONTEXT)
                .thenApply(LoginContext::asLoginDisclaimerAccepted)
                .thenCompose(loginFlowService::doLogin);
    }

    /**
     * The check applies only when the auth in progress carries a state ID. A missing or different
     * state ID on the request is rejected.
     */
    @VisibleForTesting
    protected void validateAuthStateInCookie(final LoginContext loginContext) {
        loginContext.getCurrentAuthContext()
                .map(AuthenticationContext::getAuthStateId)
                .filter(Objects::nonNull)
                .ifPresent(authStateIdInContext -> {
                    // The state ID is compared with equals. A null request value never matches, so
                    // the request is rejected.
                    final UUID authStateIdInRequest = loginContext.getRequestContext().getAuthStateId();
                    if (!authStateIdInContext.equals(authStateIdInRequest)) {
                        final String errorMessage = String.format(
                            "Auth state Id cookie value: %s does not match stateId: %s in context",
                            authStateIdInRequest,
                            authStateIdInContext
                        );
                        log.warn("Rejecting request. {}", errorMessage);
                        throw new InvalidAuthenticationContextException(errorMessage);
                    }
                });

    }

    /**
     * Used only when the auth in progress is owned by INTERNAL; the caller checks this. A missing
     * current auth context fails through OptionalUtils.get.
     */
    private CompletableFuture<LoginResponse> processConnectorSamlResponse(LoginContext loginContext, String samlResponse, String relayState) {
        AuthenticationContext authenticationContext = OptionalUtils.get(
                loginContext.getCurrentAuthContext(),
                "missing CurrentAuthContext");

        log.info("Received SAML response for connector inbound flow with relayState {}, authTypeId: {}",
                relayState,
                authenticationContext.getAuthType());

        // The connector SAML response is forwarded for processing. A success is carried as
        // (response string, no exception) and any other failure as (null, exception). The next
        // stage branches on whether the left side is null, so a null response string also takes
        // the failure path, with no exception recorded.
        return internalSamlResponseProcessOperations.postConnectorSamlResponse(
                loginContext.getTenantId(),
                samlResponse,
                relayState)
                .thenApply(samlRespString -> Pair.of(samlRespString, NO_EXCEPTION))
                .exceptionally(ex -> {
                    Throwable cleanedException = ExceptionUtils.cleanseTop(ex);
                    // A conflict means the relay state is unknown to the receiving side. This
                    // aborts the login instead of recording a failed auth context.
                    if (cleanedException instanceof ScConflictException) {
                        log.warn("Relay state not found in SAAS for inbound connector SAML");
                        throw new InvalidAuthenticationContextException("Unexpectd SAML response received for authType "
                                + authenticationContext.getAuthType().getAuthTypeId());
                    } else {
                        log.error("Failed to process inbound connector saml with relayState: {}, authTypeId: {}",
                                relayState, authenticationContext.getAuthType(), ex);
                        // Every other failure is kept as data. It is recorded below as a failed
                        // auth context for the current auth type, and the login continues rather
                        // than failing.
                        return Pair.of(null, ex);
                    }
                })
                .thenComposeAsync(
                        responsePair -> Optional.ofNullable(responsePair.getLeft())
                                .map(responseString -> processAuthenticationResponse(
                                        loginContext,
                                        internalAuthenticatorForLegacyConnector,
                                        responseString,
                                        Optional.empty()))
                                .orElseGet(
                                        () -> loginFlowService.doLogin(
                                                loginContextManager.addFailedAuthContext(
                                                        loginContext,
                                                        FailedAuthContext.failedToCompleteAuthentication(
                                                                authenticationContext.getAuthType(),
                                                                responsePair.getRight()))
                                        )

                                ),
                        executor
                );
    }

    /**
     * Shared pipeline for every authenticator response. It validates the response against the auth
     * in progress, lets the authenticator parse it, copies IDP JIT settings onto the result,
     * records it in the login context, and then continues with doLogin. The last three steps wrap
     * the result in a future, let handleInvalidUserIdentifierException replace a failure with a
     * new future, and flatten that future again. This means the handler only covers failures
     * raised before it, not failures inside its own future.
     */
    private CompletableFuture<LoginResponse> processAuthenticationResponse(
            LoginContext loginContext,
            Authenticator authenticator,
            String responseBody,
            Optional<IdpType> idpTypeOptional
    ) {
        // Validation runs on the executor, so a mismatch surfaces as a failed future rather than
        // as an exception thrown to the caller.
        return CompletableFuture.supplyAsync(
                () -> validateCurrentAuthenticationContext(loginContext.getCurrentAuthContext(), idpTypeOptional),
                executor)
                .thenCompose(currentAuthContextOptional ->
                        authenticator.processResponse(loginContext, currentAuthContextOptional, responseBody)
                                .thenApply(authenticationResponse -> updateIdpAttrsOnAuthenticationResponse(
                                        authenticationResponse,
                                        loginContext.getCurrentAuthContext()
                                                .map(AuthenticationContext::getIdentityProvider)
                                                .flatMap(Function.identity())
                                )))
                .thenCompose(authenticationResponse -> authenticationResponseProcessor
                        .processAuthenticationResponse(
                                loginContext.getTenantId(),
                                loginContext,
                                authenticationResponse))
                .exceptionally(e -> {
                    // Only a dangling SAML response is tolerated here. It skips recording and
                    // continues doLogin with the context exactly as it was loaded.
                    Throwable cleansedException = ExceptionUtils.cleanseTop(e);
                    if (cleansedException instanceof DanglingSamlResponseException) {
                        // A dangling SAML response continues the login with the unchanged login context
                        return loginContext;
                    } else {
                        // Rewrapping keeps the failure on the exceptional path so that doLogin is
                        // skipped and the invalid-user-identifier handler below still receives it.
                        throw new CompletionException(e);
                    }
                })
                .thenCompose(loginFlowService::doLogin)
                .thenApply(CompletableFuture::completedFuture)
                .exceptionally(loginFlowService::handleInvalidUserIdentifierException)
                .thenCompose(Function.identity());
    }

    /**
     * When an identity provider is present, its JIT flags and directory IDs are copied onto the
     * response. A null directory ID list becomes an empty list. Without a provider, the response
     * is returned unchanged.
     */
    private AuthenticationResponse updateIdpAttrsOnAuthenticationResponse(
            AuthenticationResponse authenticationResponse,
            Optional<IdentityProvider> identityProviderOpt) {

        return identityProviderOpt
                .map(identityProvider ->
                            authenticationResponse
                                    .withJitEnabled(identityProvider.getJitEnabled())
                                    .withDirectoryIds(Optional.ofNullable(identityProvider.getDirectoryIds())
                                            .orElse(Collections.emptyList()))
                                    .withJitGroupMembershipEnabled(
                                            JitGroupMembershipUtils.isGroupMembershipEnabled(identityProvider)
                                    )
                                    .withJitDynamicUserAttrsEnabled(identityProvider.isJitDynamicUserAttrsEnabled())
                ).orElse(authenticationResponse);
    }

    /**
     * A request without cookies is rejected only while an auth is in progress. With nothing in
     * progress, it may continue and start over.
     */
    private void validateThatCookiesAreReceived(LoginContext loginContext) {
        if (loginContext.getRequestContext().isNoCookiePresent() &&
                loginContext.getCurrentAuthContext().isPresent()) {
            log.warn("Cookies were not received for loginContextId: {}, authTypeId: {}. Stopping login flow",
                    loginContext.getContextUuid(), loginContext.getCurrentAuthContext().map(AuthenticationContext::getAuthType));
            throw new AccessDeniedException(
                    DenyReasonCode.NO_COOKIES_RECEIVED,
                    loginContext);
        }
    }

    /**
     * A null ID gives MissingLoginContextIdException. A string that is not a valid UUID gives
     * InvalidLoginContextIdException.
     */
    @VisibleForTesting
    UUID loginContextUuidFromId(String loginContextId) {
        try {
            return Optional.ofNullable(loginContextId)
                    .map(UUID::fromString)
                    .orElseThrow(MissingLoginContextIdException::new);
        } catch (IllegalArgumentException ex) {
            log.debug("Login context Id is not a legal UUID");
            throw new InvalidLoginContextIdException(loginContextId);
        }
    }

    /**
     * Decides whether a response may be applied to the auth in progress. With nothing in progress,
     * any response passes through as empty. An internal auth type only accepts a response with no
     * IDP type. A third-party auth type requires an IDP type that equals its identity provider's
     * type, and that provider must list the in-progress auth type among its auth types. Any other
     * combination throws InvalidAuthenticationContextException.
     */
    private Optional<AuthenticationContext> validateCurrentAuthenticationContext(
            Optional<AuthenticationContext> currentAuthContextOpt,
            Optional<IdpType> idpTypeOptional) {

        if (!currentAuthContextOpt.isPresent()) {
            return currentAuthContextOpt;
        }

        // An internal auth type in progress only accepts responses that carry no third party IDP type.
        AuthenticationContext authenticationContext = currentAuthContextOpt.get();
        if (authenticationContext.getAuthType().getOwner() == AuthTypeOwner.INTERNAL) {
            // A third-party response arriving while an internal auth type is in progress is
            // rejected, even if the IDP type would otherwise match.
            if (idpTypeOptional.isPresent()) {
                throw new InvalidAuthenticationContextException(
                    String.format(
                        "Received response for third party IDP type %s while internal authentication is in progress for auth Type %s",
                        idpTypeOptional.toString(),
                        authenticationContext.getAuthType().getAuthTypeId().toString()
                    )
                );
            }
            return Optional.of(authenticationContext);
        }

        // An empty IDP type means the caller is the internal path, and that path is not allowed
        // while a third-party auth is in progress.
        IdpType idpType = idpTypeOptional.orElseThrow(() ->
                new InvalidAuthenticationContextException(
                        "Internal authentication response received when third party auth is in progress for auth type: "
                                + authenticationContext.getAuthType().getAuthTypeId()
                )
        );

        // A context with no identity provider fails this filter as well, so it also ends in the
        // mismatch exception.
        return authenticationContext
                .getIdentityProvider()
                .filter(identityProvider ->
                        idpType.equals(identityProvider.getIdpType()) &&
                                identityProvider
                                        .getIdpAuthTypes()
                                        .stream()
                                        .anyMatch(idpAuthType ->
                                                Objects.equals(idpAuthType.getAuthTypeUuid(), authenticationContext.getAuthType().getAuthTypeId()))
                )
                .map(idp -> currentAuthContextOpt)
                .orElseThrow(() ->
                        new InvalidAuthenticationContextException(
                                String.format(
                                        "Current auth type in progress %s for IDP with name %s does not match IDP type on response %s",
                                        authenticationContext.getAuthType().getAuthTypeId(),
                                        authenticationContext.getIdentityProvider().map(IdentityProvider::getIdpName).toString(),
                                        idpTypeOptional.toString()
                                )
                        )
                );
    }

    /**
     * Gets a login context for the given IDs. If the login context cannot be found, creates a new login context.
     */
    private CompletableFuture<LoginContext> getOrCreateLoginContext(String tenantId,
                                                                    @Nullable String loginContextId,
                                                                    RequestContext requestContext,
                                                                    boolean includeAuthenticationContext) {
        // A context that cannot be found or loaded is replaced by a brand new one with only the
        // tenant and request, so settings of the old login such as its destination are not carried
        // over.
        return getLoginContextOptional(tenantId, loginContextId, requestContext, includeAuthenticationContext)
                .thenComposeAsync(optionalContext -> optionalContext
                        .map(CompletableFuture::completedFuture)
                        .orElseGet(() -> loginContextManager.newLoginContext(
                                new LoginContext.Builder(tenantId, requestContext))),
                        executor);
    }

    /**
     * Loads a login context for login context ID. If loginContextId is blank, the
     * result will be an empty Optional.
     */
    private CompletableFuture<Optional<LoginContext>> getLoginContextOptional(String tenantId,
                                                                              @Nullable String loginContextId,
                                                                              RequestContext requestContext,
                                                                              boolean includeAuthenticationContext) {
        // Null, empty or whitespace-only IDs return empty without calling the context manager.
        if (StringUtils.isBlank(loginContextId)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // Parsing runs inside the future, so a malformed ID is caught below like any load failure
        // and gives empty, not an exception.
        return CompletableFuture.supplyAsync(() -> loginContextUuidFromId(loginContextId), executor)
                .thenComposeAsync(
                        loginContextUuid -> loginContextManager.getLoginContext(
                                tenantId,
                                loginContextUuid,
                                requestContext,
                                includeAuthenticationContext),
                        executor
                ).thenApply(Optional::of)
                .exceptionally(ex -> {
                    // failure to load login context is not an error condition, continue without it
                    String reason = ex.toString();
                    // Any load failure, including a malformed or missing ID, is logged at info and
                    // treated as no context.
                    log.info("Could not load login context with Id: {}, Error: {}", loginContextId, reason);
                    return Optional.empty();
                });
    }

    /**
     * Expects "ctx_" followed by a UUID string. A null relay state, a relay state without the
     * prefix, or one with an unparseable remainder all give empty.
     */
    private Optional<UUID> getLoginContextIdFromSamlRelayState(String relayState) {
        // Ensure relayState starts with context prefix
        if (StringUtils.startsWith(relayState, "ctx_")) {
            // The prefix is stripped once, and the rest must parse as a UUID with nothing else
            // after it.
            final String loginContextId = StringUtils.removeStart(relayState, "ctx_");
            try {
                UUID loginContextUuid = UUID.fromString(loginContextId);
                return Optional.of(loginContextUuid);
            } catch (IllegalArgumentException ex) {
                log.debug("Login context Id is not a legal UUID");
            }
        }
        // A valid ID returns before this line, so it is logged only for relay states that do not
        // yield a context ID.
        log.info("Received unsolicitied SAML response with relaystate: {}", relayState);
        return Optional.empty();
    }

    /**
     * The supplied domain must equal the tenant's default local domain, ignoring case. The
     * configured name, not the supplied one, is returned and used, so casing always comes from
     * configuration.
     */
    private CompletableFuture<String> validateAndGetDefaultLocalDomainForTenant(String tenantId,
                                                                          Optional<String> domainOptional) {
        // Validate if domain hint provided, is same as the default local domain
        return vidmConfigProvider.getLocalDomainName(tenantId).thenApplyAsync(localDomain -> {
            domainOptional.ifPresent(domain -> {
                if (!domain.equalsIgnoreCase(localDomain)) {
                    log.warn("Local user API login domain: {} is not equal to default local domain: {}", domain, localDomain);
                    throw new InvalidLocalUserDomainException();
                }
            });
            return localDomain;
        }, executor);
    }
    /**
     * Builds the JSON body the OIDC authenticator reads, using the same field names as a token
     * endpoint response.
     */
    private String getOidcTokensAsString(OidcTokenExchangeRequest oidcTokenExchangeRequest) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.put(ACCESS_TOKEN, oidcTokenExchangeRequest.getAccessToken());
        jsonObject.put(ID_TOKEN, oidcTokenExchangeRequest.getIdToken());
        jsonObject.put(TOKEN_TYPE, BEARER_TOKEN_TYPE);
        return jsonObject.toString();
    }

    /**
     * Always throws and never returns; the type parameter lets the call stand in a thenCompose
     * that expects a future. The checks run in a fixed order: any successful auth context wins and
     * gives CONFIG_ERROR, even when failures are also recorded. Otherwise only the first failed
     * context decides the outcome. A context with neither list filled ends in a processing-error
     * exception.
     */
    private <T> T checkFailedAuthContextAndThrowException(LoginContext loginContext) {
        // Reaching here with a success recorded means the authenticator accepted the tokens but
        // the login still produced no success result. This is reported as a configuration problem,
        // not as an authentication failure.
        if (!loginContext.getSuccessfulAuthContextList().isEmpty()) {
            throw new AccessDeniedException(DenyReasonCode.CONFIG_ERROR, loginContext);
        } else if (!loginContext.getFailedAuthContextList().isEmpty()) {
            FailedAuthContext failedAuthContext = OptionalUtils.get(loginContext.getFailedAuthContextList()
                            .stream().findFirst(),
                    "FailedAuthContext is missing");
            AuthFailureCode authFailureCode = failedAuthContext.getFailureCode();
            // An unexpected processing failure keeps the authenticator's own message when one was
            // recorded, and falls back to UNEXPECTED_FAILURE_MESSAGE otherwise.
            if (authFailureCode.equals(AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING)) {
                throw new OidcTokenExchangeUnexpectedException(
                        failedAuthContext.getFailureMessage().orElse(UNEXPECTED_FAILURE_MESSAGE));
            } else if(authFailureCode.equals(AuthFailureCode.AUTH_CONFIG_NOT_FOUND)){
                throw new AccessDeniedException(DenyReasonCode.CONFIG_ERROR, loginContext);
            } else {
                throw new AccessDeniedException(DenyReasonCode.AUTH_FAILED, loginContext);
            }
        } else {
            // No success and no failure means the response was never turned into an auth context
            // at all.
            throw new OidcTokenExchangeUnexpectedException(PROCESSING_ERROR);
        }
    }

    /**
     * Every value is converted with toString. A null parameter map gives an empty map.
     */
    private Map<String, String> getContextParametersMap(OidcTokenExchangeRequest oidcTokenExchangeRequest) {
        Map<String, Object> contextParametersMapFromRequest = oidcTokenExchangeRequest.getContextParameters();
        Map<String, String> contextParametersMap = new HashMap<>();
        if (contextParametersMapFromRequest != null) {
            contextParametersMap = oidcTokenExchangeRequest.getContextParameters().entrySet().stream()
                    .collect(Collectors.toMap(Map.Entry::getKey, entry -> entry.getValue().toString()));
        }
        return contextParametersMap;
    }
}
