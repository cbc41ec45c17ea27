/*
 * Runs one login attempt as a chain of asynchronous steps: a login disclaimer check, then ruleset
 * resolution, then acting on the resolution action. doLogin is the entry point. Resolution
 * failures that signal missing input (group info, auth choice, device type) are either resolved
 * again with refetched groups or rethrown carrying the login context id so the caller can collect
 * that input. ALLOW saves just-in-time users, stamps last login, issues a session token and
 * resolves the destination. AUTH builds a request for the next auth type, or records a failure and
 * calls doLogin again. Any other action becomes a deny exception. All per-login state lives in the
 * LoginContext, updated through loginContextManager.
 */
package com.vmware.vidm.federation.login;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.vmware.vidm.auth.common.user.AbstractUserFetchException;
import com.vmware.vidm.auth.common.user.MultipleUsersMatchedException;
import com.vmware.vidm.auth.common.user.NoMatchingUserFoundException;
import com.vmware.vidm.auth.common.user.UserDisabledException;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.persistence.exceptions.PersistenceException;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.audit.AuditService;
import com.vmware.vidm.federation.audit.AuthMethodAuditParams;
import com.vmware.vidm.federation.authenticator.Authenticator;
import com.vmware.vidm.federation.authenticator.AuthenticatorException;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.authenticator.embedded.EmbeddedAuthenticator;
import com.vmware.vidm.federation.authenticator.internal.InternalAuthenticator;
import com.vmware.vidm.federation.authenticator.oidc.OidcAuthenticator;
import com.vmware.vidm.federation.authenticator.saml.SamlAuthenticator;
import com.vmware.vidm.federation.cds.TenantConfigProvider;
import com.vmware.vidm.federation.customerror.CustomErrorService;
import com.vmware.vidm.federation.datastore.IdentityProviderDataService;
import com.vmware.vidm.federation.datastore.model.CustomError;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.exception.LoginDisclaimerAcceptanceRequiredException;
import com.vmware.vidm.federation.gateway.UserGroupFederationDirectoryOperations;
import com.vmware.vidm.federation.login.context.AuthContext;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextManager;
import com.vmware.vidm.federation.login.context.RulesetResolutionContext;
import com.vmware.vidm.federation.login.context.RulesetResolutionResult;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.ruleset.AuthChoiceRequiredException;
import com.vmware.vidm.federation.ruleset.AuthChoiceResolver;
import com.vmware.vidm.federation.ruleset.DeviceDetectionRequiredException;
import com.vmware.vidm.federation.ruleset.DeviceTypeInfoRequiredException;
import com.vmware.vidm.federation.ruleset.GroupInfoRequiredException;
import com.vmware.vidm.federation.ruleset.RulesetResolver;
import com.vmware.vidm.federation.ruleset.model.AuthType;
import com.vmware.vidm.federation.token.SessionToken;
import com.vmware.vidm.federation.token.SessionTokenGenerator;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.user.UserInfoRequiredException;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;
import com.vmware.vidm.usergroup.datastore.UserDataService;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

/**
 * Holds no per-login state in fields; everything a login needs travels in the LoginContext passed
 * along the future chain.
 */
@Service
@Validated
public class LoginFlowService {
    private static final Logger log = LoggerFactory.getLogger(LoginFlowService.class);
    /**
     * Metric label recorded by authenticateFurther when IdP discovery fails or IdP config cannot
     * be read.
     */
    static final String THIRD_PARTY_AUTH_TYPE_NAME = "ThirdParty";
    /**
     * Passed to fetchUserById so that a refetched user carries group membership, which the ruleset
     * asked for when it raised GroupInfoRequiredException.
     */
    private static final boolean INCLUDE_GROUPS = true;

    /*
     * Set of authTypes that we support "fallback user prompt" on when they fail.
     * If authentication with this authType fails we prompt the user whether to
     * continue with the next authType.
     */
    private static final Set<UUID> FALLBACK_PROMPT_ENABLED_AUTH_TYPES = Sets.newHashSet(
            ServiceConstants.LOGIN_RISK_SCORE_AUTH_TYPE.getAuthTypeId());

    @Autowired
    private RulesetResolver rulesetResolver;

    /**
     * The async stages of this class (thenComposeAsync, thenApplyAsync, supplyAsync) run on this
     * named executor.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;

    @Autowired
    private LoginContextManager loginContextManager;

    @Autowired
    private IdpDiscoveryService idpDiscoveryService;

    @Autowired
    private DestinationResolver destinationResolver;

    @Autowired
    private SessionTokenGenerator sessionTokenGenerator;

    @Autowired
    private UserFetcher userFetcher;

    @Autowired
    private CustomErrorService customErrorService;

    @Autowired
    private AuditService auditService;

    @Autowired
    private AuthTypeResolver authTypeResolver;

    @Autowired
    private AuthChoiceResolver authChoiceResolver;

    @Autowired
    private TenantConfigProvider tenantConfigProvider;

    @Autowired
    private MetricsPublisherUtil metricsPublisherUtil;

    @Autowired
    private SamlAuthenticator samlAuthenticator;

    @Autowired
    private InternalAuthenticator internalAuthenticator;

    @Autowired
    private OidcAuthenticator oidcAuthenticator;

    @Autowired
    private EmbeddedAuthenticator embeddedAuthenticator;

    @Autowired
    private LoginJitUserSaveService loginJitUserSaveService;
    @Autowired
    private IdentityProviderDataService identityProviderDataService;
    @Autowired
    private UserGroupFederationDirectoryOperations userGroupFederationDirectoryOperations;
    @Autowired
    private UserDataService userDataService;

    /**
     * Defaults to false; when true, logins without a token context must accept the disclaimer
     * before ruleset resolution runs (see checkLoginDisclaimer).
     */
    @Value("${federation.force.login.disclaimer:false}")
    private boolean forceLoginDisclaimer;

    /**
     * Each thenApply(completedFuture) / exceptionally / thenCompose(identity) triple lets an
     * exception handler return a future, so recovery can itself be asynchronous. The first handler
     * recovers from a request for group info by refetching the user and resolving again, and
     * rethrows an auth choice request. The second handler turns device detection into
     * DeviceTypeInfoRequiredException, and it also sees failures raised by the first handler's
     * recovery future. The last handler covers the whole chain, including processRulesetResolution
     * and any recursive doLogin reached through AUTH, and falls back to local login for invalid
     * user identifiers.
     */
    protected CompletableFuture<LoginResponse> doLogin(LoginContext loginContext) {
        return checkLoginDisclaimer(loginContext)
                .thenComposeAsync(none -> rulesetResolver.resolve(loginContext.getTenantId(), loginContext), executor)
                .thenApply(resolutionContext -> Pair.of(loginContext, resolutionContext))
                .thenApply(CompletableFuture::completedFuture)
                .exceptionally(e -> {
                    // The type checks run on what ExceptionUtils.cleanseTop returns, not on the
                    // raw throwable the stage delivers, which is usually a CompletionException
                    // wrapper.
                    Throwable cleansedException = ExceptionUtils.cleanseTop(e);
                    if (cleansedException instanceof GroupInfoRequiredException) {
                        return handleGroupInfoRequiredException(loginContext);
                    } else if (cleansedException instanceof AuthChoiceRequiredException) {
                        return handleAuthChoiceRequiredException(
                                loginContext, (AuthChoiceRequiredException) cleansedException);
                    } else {
                        // Rethrowing keeps the stage failed, so the next exceptionally sees the
                        // same failure.
                        throw new CompletionException(e);
                    }
                })
                .thenCompose(Function.identity())
                .exceptionally(e -> {
                    Throwable cleansedException = ExceptionUtils.cleanseTop(e);

                    if (cleansedException instanceof DeviceDetectionRequiredException) {
                        log.debug("Need to detect device type");
                        // Carries the context id so the caller can gather the device type and
                        // resume this same login context.
                        throw new DeviceTypeInfoRequiredException(loginContext.getContextUuid());
                    } else {
                        throw new CompletionException(e);
                    }
                })
                .thenCompose(loginContextResolutionContext -> processRulesetResolution(loginContextResolutionContext.getLeft(), loginContextResolutionContext.getRight()))
                .thenApply(CompletableFuture::completedFuture)
                .exceptionally(this::handleInvalidUserIdentifierException)
                .thenCompose(Function.identity())
                ;
    }

    /**
     * Only works when the user is already identified. It refetches the user with groups, stores
     * them in the login context and resolves the ruleset again, returning the updated context
     * paired with the new result. Without a user UUID, it throws UserInfoRequiredException so that
     * the user's identity is collected first.
     */
    private CompletableFuture<Pair<LoginContext, RulesetResolutionContext>> handleGroupInfoRequiredException(LoginContext loginContext) {
        log.debug("Require group information");
        // getUserUuid returns an Optional itself, so the map yields Optional<Optional<UUID>> and
        // flatMap(identity) flattens it.
        Optional<UUID> userUuid = loginContext.getUserContext()
                .map(UserContext::getUserUuid)
                .flatMap(Function.identity());
        if (userUuid.isPresent()) {
            return userFetcher.fetchUserById(loginContext.getTenantId(), userUuid.get(), INCLUDE_GROUPS)
                    .thenApply(userContext -> loginContextManager.updateUserContext(loginContext, userContext))
                    .thenCompose(loginContextUpdated -> rulesetResolver.resolve(loginContextUpdated.getTenantId(), loginContextUpdated)
                            .thenApply(resolutionContext -> Pair.of(loginContextUpdated, resolutionContext)));
        } else {
            log.debug("Need to collect user info");
            // Thrown inside the exceptionally lambda, so it becomes the stage failure. It passes
            // the device-detection handler and is rethrown by
            // handleInvalidUserIdentifierException.
            throw new UserInfoRequiredException(loginContext.getContextUuid());
        }
    }

    /**
     * Never returns normally; the return type only fits the exceptionally handler. It stores the
     * offered auth types in the login context and throws the same exception tagged with that
     * context's id, so the caller can present the choice.
     */
    private CompletableFuture<Pair<LoginContext, RulesetResolutionContext>> handleAuthChoiceRequiredException(LoginContext loginContext, AuthChoiceRequiredException authChoiceRequiredException) {
        throw authChoiceRequiredException.withLoginContextId(loginContext.withAuthTypeChoices(authChoiceRequiredException.getAuthTypes()).getContextUuid());
    }

    /**
     * A disclaimer is demanded only when the flag is on, there is no token context and the user
     * has not accepted yet. In that case the content is fetched and the future always completes
     * exceptionally with an exception carrying that content. Otherwise an already completed future
     * lets doLogin go straight on to resolution.
     */
    private CompletableFuture<Void> checkLoginDisclaimer(LoginContext loginContext) {
        if (forceLoginDisclaimer &&
                !loginContext.getTokenContext().isPresent() &&
                !loginContext.isLoginDisclaimerAccepted()) {
            return tenantConfigProvider.getLoginDisclaimerContent(loginContext.getTenantId())
                    .thenAccept(loginDisclaimerContent -> {
                        // Throwing inside thenAccept fails the returned future, so doLogin's
                        // resolution step never runs.
                        throw new LoginDisclaimerAcceptanceRequiredException(loginContext.getContextUuid(), loginDisclaimerContent);
                    });
        }
        return CompletableFutures.COMPLETED_VOID_FUTURE;
    }

    @VisibleForTesting
    protected CompletableFuture<LoginResponse> processRulesetResolution(LoginContext loginContext, RulesetResolutionContext rulesetResolutionContext) {
        // ALLOW and AUTH have their own branches; every other action falls through to the deny
        // handling in default.
        switch (rulesetResolutionContext.getResolutionResult().getResolutionAction()) {
            case ALLOW:
                // The JIT user is saved first, and the context it returns is handed to the
                // last-login step. A token is generated only when some authentication succeeded.
                // The destination is then resolved against the request host, and both are wrapped
                // in a success result.
                return createOrUpdateJitUserIfNeeded(loginContext)
                        .thenComposeAsync(this::updateLastLoginForNonJitUser)
                        .thenComposeAsync(lc -> generateTokenIfNeeded(loginContext, rulesetResolutionContext.getResolutionResult()), executor)
                        .thenComposeAsync(sessionTokenOpt -> destinationResolver.resolveDestinationForLogin(loginContext, loginContext.getDestination(), loginContext.getRequestContext().getRequestHost())
                                .thenApply(dest -> LoginResponse.newLoginSuccessResult(new LoginSuccessResult(dest, sessionTokenOpt))), executor);
            case AUTH:
                // Check if we need to prompt the user to continue authentication with another method
                showFallbackAuthPromptIfNeeded(loginContext, rulesetResolutionContext);

                // An empty Optional means request generation failed and a FailedAuthContext was
                // recorded. doLogin then runs again so the ruleset sees that failure and can pick
                // another auth type or deny.
                return authenticateFurther(loginContext, rulesetResolutionContext)
                        .thenCompose(optionalLoginResponse -> optionalLoginResponse
                                .map(CompletableFuture::completedFuture)
                                .orElseGet(() -> doLogin(loginContext)));

            default:
                // we know at least one authentication is failed, the deny reason should directly come
                // from the failure reason.
                // Basically is access control issue, access will be denied


                // check whether DENY due to AuthConfigError
                if (isDenyDueToAuthConfigError(loginContext)) {
                    throw new AccessDeniedException(DenyReasonCode.CONFIG_ERROR, loginContext);
                }

                // check whether DENY due to multiple user match
                if (isDenyDueToMultipleUserMatch(loginContext)) {
                    throw new AccessDeniedException(DenyReasonCode.MULTIPLE_USERS_FOUND, loginContext);
                }

                // check whether DENY due to invalid binding credentials
                if (isDenyDueToInvalidBinding(loginContext)) {
                    // Chosen by matching a substring of the failure message (see
                    // isDenyDueToInvalidBinding).
                    throw new InvalidLoginRequestException("Invalid credentials");
                }

                if (isDenyDueToUserNotFound(loginContext)) {
                    throw new InvalidLoginRequestException("User not found");
                }

                if (isDenyDueToUnableToGetIdpConfigFromDb(loginContext)) {
                    throw new AuthenticatorException("Error while processing Third party IDP configuration.");
                }

                // A failed custom error lookup becomes empty, so the deny below is still thrown,
                // just without a custom error.
                return getCustomError(loginContext.getTenantId(), rulesetResolutionContext.getResolutionResult().getCustomErrorUuid())
                        .thenApply(customErrorOpt -> {
                            // This stage never yields a value; it always completes exceptionally
                            // with AccessDeniedException.
                            DenyReasonCode denyReasonCode = rulesetResolutionContext.getResolutionResult().getDenyReasonCode().get();
                            log.info("Deny access based on ruleset resolution result for login contextId: {} with reason code: {}", loginContext.getContextUuid(), denyReasonCode);
                            throw new AccessDeniedException(denyReasonCode, loginContext)
                                    .withCustomError(customErrorOpt);
                        });
        }
    }

    // save/update just-in-time user account if needed
    private CompletableFuture<LoginContext> createOrUpdateJitUserIfNeeded(LoginContext loginContext) {
        // Applies only when the user context is present and marked just-in-time. Group membership
        // is first narrowed to pre-provisioned groups, then the user is saved, refetched by the
        // returned id and stored in the login context. In every other case the unchanged context
        // is returned already completed.
        return loginContext.getUserContext()
                .filter(UserContext::isJustInTimeUser)
                .map(user -> applyPreProvisionedGroups(user, loginContext))
                .map(userFuture -> userFuture
                        .thenComposeAsync(user -> loginJitUserSaveService.createOrUpdateJitUser(loginContext.getTenantId(), user), executor)
                        .thenComposeAsync(jitUserId -> userFetcher.fetchUserById(loginContext.getTenantId(), jitUserId), executor)
                        .thenApply(userContext -> loginContextManager.updateUserContext(loginContext, userContext))
                        .exceptionally(e -> {
                            // Rewraps so the failure keeps propagating to the caller's handlers.
                            throw new CompletionException(e);
                        })
                )
                .orElseGet(() -> CompletableFuture.completedFuture(loginContext));
    }

    /**
     * Only non-JIT users with a domain are updated. The stored user is looked up by username and
     * domain and gets the current time as last login. If no stored user matches, nothing is
     * written. Either way the same login context is returned.
     */
    private CompletableFuture<LoginContext> updateLastLoginForNonJitUser(LoginContext loginContext) {
        Optional<UserContext> optUserContext = loginContext.getUserContext();
        if (optUserContext.isPresent() && !optUserContext.get().isJustInTimeUser() && !optUserContext.get().getDomain().isEmpty()) {
            final UserContext userContext = optUserContext.get();
            final String domain = userContext.getDomain().orElse(null);
            return userDataService.getByUsernameAndDomain(loginContext.getTenantId(), userContext.getUsername(), domain)
                    .thenComposeAsync(optUser -> optUser.map(user -> {
                                // LocalDateTime.now(ZoneOffset.UTC) has no zone attached, so the
                                // Timestamp holds UTC wall-clock time.
                                user.setLastLoginTime(Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)));
                                return userDataService.update(user);
                            }).orElse(CompletableFuture.completedFuture(null))
                            .thenApply(ignore -> loginContext)
                    );
        }
        return CompletableFuture.completedFuture(loginContext);
    }

    /**
     * With no domain on the user, groups are left unchanged. Otherwise the tenant's identity
     * providers are listed; if there are none, the user is returned unchanged, and if there are
     * some, the pre-provisioned groups for the domain are read from the first provider's first
     * directory.
     */
    private CompletableFuture<UserContext> applyPreProvisionedGroups(UserContext user, LoginContext loginContext) {
        if (user.getDomain().isEmpty()) {
            log.warn("Pre provisioned groups are enabled but no user domain found in user context.");
            return CompletableFuture.completedFuture(user);
        }
        final String domain = user.getDomain().orElse("");
        return identityProviderDataService.getAllIdentityProviders(loginContext.getTenantId())
                .thenComposeAsync(identityProviderList -> {
                    if (identityProviderList.isEmpty()) {
                        log.warn("No Identity Providers found.");
                        return CompletableFuture.completedFuture(user);
                    }
                    // Use the first identity provider and its first directory
                    IdentityProvider idp = identityProviderList.get(0);
                    final UUID directoryId = idp.getDirectoryIds().get(0);

                    // The cast only restores the UserContext type for the future;
                    // allowPreProvisionedGroupsOnly already returns one.
                    return userGroupFederationDirectoryOperations.getBrokerDirectoryPreProvisionedGroup(loginContext.getTenantId(), directoryId, domain)
                            .thenApply(groups -> allowPreProvisionedGroupsOnly(groups, user))
                            .thenApply(UserContext.class::cast);
                }, executor);
    }

    /**
     * An empty Optional keeps membership unchanged, but a present empty set removes every group.
     * Each membership entry is compared by its name without the suffix after '@'. For example,
     * memberships ["sales@corp", "eng@corp", "hr"] with pre-provisioned {"sales", "hr"} become
     * ["sales", "hr"]: the kept entries are the stripped names, not the originals.
     */
    private UserContext allowPreProvisionedGroupsOnly(Optional<Set<String>> preProvisionedGroupsOptional, UserContext user) {
        // No pre provisioned groups, the user's group membership is kept unchanged
        if (preProvisionedGroupsOptional.isEmpty()) {
            return user;
        }
        Set<String> preProvisionedGroups = preProvisionedGroupsOptional.get();

        List<String> allowedGroups = user.getGroupMembership().stream()
                .map(this::extractGroupName)
                .filter(preProvisionedGroups::contains)
                .collect(Collectors.toList());

        return user.withGroupMembership(allowedGroups);
    }

    /**
     * Cuts at the last '@': "a@b@c" gives "a@b", "team@corp" gives "team", and a name without '@'
     * is returned as is.
     */
    private String extractGroupName(String name) {
        return name.lastIndexOf('@') >= 0 ? name.substring(0, name.lastIndexOf('@')) : name;
    }

    // generate SessionToken if needed
    private CompletableFuture<Optional<SessionToken>> generateTokenIfNeeded(LoginContext loginContext, RulesetResolutionResult rulesetResolutionResult) {
        // CollectionUtils.isEmpty treats null as empty too, so a context with no successful
        // authentication gets no token.
        if (CollectionUtils.isEmpty(loginContext.getSuccessfulAuthContextList())) {
            return CompletableFuture.completedFuture(Optional.empty());
        } else {
            return sessionTokenGenerator.generateToken(loginContext, rulesetResolutionResult)
                    .thenApply(Optional::of);
        }
    }

    /**
     * Looks only at the most recent failure. If its auth type is in
     * FALLBACK_PROMPT_ENABLED_AUTH_TYPES and this context has not been prompted yet, it throws
     * with the failed type id and the next required type id so the user can be asked whether to
     * continue. Otherwise it does nothing.
     */
    private void showFallbackAuthPromptIfNeeded(LoginContext loginContext, RulesetResolutionContext rulesetResolutionContext) {
        getLatestFailedAuthContext(loginContext)
                .map(AuthContext::getAuthType)
                .map(AuthType::getAuthTypeId)
                .filter(FALLBACK_PROMPT_ENABLED_AUTH_TYPES::contains)
                .ifPresent(failedAuthTypeId -> {
                    if (!loginContext.isFallbackAuthPrompted()) {
                        throw new FallbackAuthenticationUserPromptException(
                                loginContext.getContextUuid(), failedAuthTypeId,
                                selectNextAuthType(rulesetResolutionContext).getAuthTypeId());
                    }
                });
    }

    /**
     * Picks the required auth type, finds the authenticator and IdP, generates the request and
     * records a matching AuthenticationContext before returning the request. Any failure is
     * recorded as a FailedAuthContext chosen by cause type and yields an empty Optional, so
     * processRulesetResolution re-runs doLogin instead of failing.
     */
    private CompletableFuture<Optional<LoginResponse>> authenticateFurther(LoginContext loginContext, RulesetResolutionContext rulesetResolutionContext) {
        final AuthType requiredAuthType = selectNextAuthType(rulesetResolutionContext);

        return discoverAuthenticatorAndIdentityProvider(loginContext, requiredAuthType, rulesetResolutionContext.getOrgNetworkRefs())
                .thenComposeAsync(authenticatorOptionalPair -> authenticatorOptionalPair.getLeft()
                        .generateRequest(loginContext, authenticatorOptionalPair.getRight(), requiredAuthType.getAuthTypeId())
                        .thenApply(authenticationRequest -> {
                            final AuthenticationContext authenticationContext = new AuthenticationContext(
                                    requiredAuthType,
                                    authenticatorOptionalPair.getRight().map(IdentityProvider::getIdpId),
                                    authenticationRequest.getRequestId(),
                                    authenticationRequest.getAuthStateId());
                            // The IdP id is set in the constructor; the full IdentityProvider
                            // object is attached as well when one was discovered.
                            authenticatorOptionalPair.getRight().ifPresent(authenticationContext::withIdentityProvider);
                            LoginContext updatedLoginContext = loginContextManager.updateAuthenticationContext(loginContext, authenticationContext);
                            // The token cookie is marked for clearing only when the updated
                            // context has no token context.
                            return Optional.of(LoginResponse.newAuthenticationRequest(authenticationRequest.withClearTokenCookie(!updatedLoginContext.getTokenContext().isPresent())));
                        }), executor)
                .exceptionally(ex -> {
                    final Throwable cause = ExceptionUtils.cleanseTop(ex);
                    if (cause instanceof NoMatchingIdpFoundException) {
                        metricsPublisherUtil.addAuthenticationFailure(THIRD_PARTY_AUTH_TYPE_NAME);
                        // The audit runs once the names arrive; its future is not joined, so this
                        // handler returns without waiting for it. If the name is missing, for
                        // example because getAuthTypeNames fell back to an empty map,
                        // String.valueOf(requiredAuthType) is used instead.
                        getAuthTypeNames(loginContext.getTenantId()).thenAccept(names -> auditService.auditIdpDiscoveryFailure(loginContext,
                                Optional.ofNullable(names.get(requiredAuthType.getAuthTypeId()))
                                        .map(AuthMethodAuditParams::getAuthTypeName)
                                        .orElseGet(() -> String.valueOf(requiredAuthType))));
                        log.info("No matching IDP found for authType: {}, login context: {}",
                                requiredAuthType, loginContext.getContextUuid());
                        loginContextManager.addFailedAuthContext(loginContext, FailedAuthContext.noMatchingIdpFailure(requiredAuthType));
                    } else if (cause instanceof PersistenceException) {
                        metricsPublisherUtil.addAuthenticationFailure(THIRD_PARTY_AUTH_TYPE_NAME);
                        log.info("Error getting IDP config from DB for authType: {}, login context: {}",
                                requiredAuthType, loginContext.getContextUuid());
                        loginContextManager.addFailedAuthContext(loginContext, FailedAuthContext.wrongIdpConfig(requiredAuthType));
                    } else {
                        log.error("Unexpected exception when generating authentication request for authType: {}, login context: {}", requiredAuthType, loginContext.getContextUuid(), ex);
                        // Any other cause, including a failure from the authenticator or from
                        // mapping the IdP type, is recorded as an incomplete authentication.
                        loginContextManager.addFailedAuthContext(loginContext, FailedAuthContext.failedToCompleteAuthentication(requiredAuthType, cause));
                    }
                    return Optional.empty();
                });
    }

    /**
     * Auth types with owner INTERNAL use the internal authenticator with no IdP. All other owners
     * discover an IdP first and then choose the authenticator from its type.
     */
    private CompletableFuture<Pair<Authenticator, Optional<IdentityProvider>>> discoverAuthenticatorAndIdentityProvider(LoginContext loginContext, AuthType authType, List<UUID> orgNetworkIds) {
        switch (authType.getOwner()) {
            case INTERNAL:
                return CompletableFuture.completedFuture(Pair.of(internalAuthenticator, Optional.empty()));
            default:
                return discoverIdentityProvider(loginContext.getTenantId(), authType, loginContext, orgNetworkIds)
                        .thenApply(this::mapAuthenticatorToIdentityProvider);
        }
    }

    /**
     * SAML and OIDC map to their own authenticators, and LDAP maps to the embedded one. Any other
     * IdP type throws inside thenApply, which fails the stage and lands in the last branch of
     * authenticateFurther's handler.
     */
    private Pair<Authenticator, Optional<IdentityProvider>> mapAuthenticatorToIdentityProvider(IdentityProvider identityProvider) {
        switch (identityProvider.getIdpType()) {
            case SAML:
                return Pair.of(samlAuthenticator, Optional.of(identityProvider));
            case OIDC:
                return Pair.of(oidcAuthenticator, Optional.of(identityProvider));
            case LDAP:
                return Pair.of(embeddedAuthenticator, Optional.of(identityProvider));
            default:
                throw new IncompatibleClassChangeError();
        }
    }

    /**
     * The user's own domain takes precedence; the login's domain hint is used only when the user
     * context has no domain. If neither exists, an empty domain is passed to discovery.
     */
    private CompletableFuture<IdentityProvider> discoverIdentityProvider(String tenantId, AuthType authType, LoginContext loginContext, List<UUID> orgNetworkIds) {
        Optional<String> domain = loginContext.getUserContext()
                .flatMap(UserContext::getDomain);
        if (!domain.isPresent() && loginContext.getDomainHint().isPresent()) {
            domain = loginContext.getDomainHint();
        }
        return idpDiscoveryService.discoverIdentityProvider(tenantId, authType, orgNetworkIds, domain);
    }

    /**
     * A failed lookup degrades to an empty map, so callers such as the audit still run.
     */
    private CompletableFuture<Map<UUID, AuthMethodAuditParams>> getAuthTypeNames(String tenantId) {
        return authTypeResolver.getAuthTypeNames(tenantId)
                .exceptionally(ex -> {
                    log.warn("Failed to list all AuthTypes.", ex);
                    return Collections.emptyMap();
                });
    }

    /**
     * Used as the final exceptionally handler of doLogin, so it must return a future or throw. For
     * an InvalidUserIdentifierException, it maps the fetch failure to a deny reason, generates a
     * local user auth request for the login context carried by the exception, and records it as
     * local-password authentication with that deny reason. Any other cause is rethrown wrapped.
     */
    public CompletableFuture<LoginResponse> handleInvalidUserIdentifierException(Throwable ex) {
        Throwable cause = ExceptionUtils.cleanseTop(ex);
        if (cause instanceof InvalidUserIdentifierException) {
            InvalidUserIdentifierException invalidUserIdentifierEx = (InvalidUserIdentifierException) cause;

            // May itself throw for fetch failures it does not recognise, so those fail the stage
            // before any local request is made.
            DenyReasonCode denyReasonCode = resolveDenyReasonCodeForFetchFailure(invalidUserIdentifierEx.getUserFetchException());

            // fallback to local user account authentication by sending local user account auth request
            log.info("Starting local user login since user identifier is invalid");

            return internalAuthenticator.generateLocalUserAuthRequest(invalidUserIdentifierEx.getLoginContext())
                    .thenApplyAsync(authenticationRequest -> {
                        loginContextManager.updateAuthenticationContext(
                                invalidUserIdentifierEx.getLoginContext(),
                                new AuthenticationContext(
                                        ServiceConstants.LOCAL_PASSWORD_AUTH_TYPE,
                                        Optional.empty(),
                                        authenticationRequest.getRequestId(),
                                        authenticationRequest.getAuthStateId())
                                        .withDenyReasonForUserFetchFailure(denyReasonCode));
                        return LoginResponse.newAuthenticationRequest(authenticationRequest);
                    }, executor);
        } else {
            throw new CompletionException(cause);
        }
    }

    /**
     * Disabled, not found and multiple matches map to their reason codes; any other fetch failure
     * is rethrown wrapped in CompletionException.
     */
    private DenyReasonCode resolveDenyReasonCodeForFetchFailure(AbstractUserFetchException userFetchException) {
        if (userFetchException instanceof UserDisabledException) {
            return DenyReasonCode.USER_IS_DISABLED;
        } else if (userFetchException instanceof NoMatchingUserFoundException) {
            return DenyReasonCode.USER_NOT_FOUND;
        } else if (userFetchException instanceof MultipleUsersMatchedException) {
            return DenyReasonCode.MULTIPLE_USERS_FOUND;
        } else {
            throw new CompletionException(userFetchException);
        }
    }

    /**
     * Only meaningful when the resolution action is AUTH; a null required type is reported as an
     * unexpected state rather than passed on.
     */
    private AuthType selectNextAuthType(RulesetResolutionContext rulesetResolutionContext) {
        final AuthType authType = rulesetResolutionContext.getResolutionResult().getRequiredAuthType();
        if (authType == null) {
            throw new UnexpectedRuntimeException(
                    "RulesetResolutionContext with result AUTH must have at least one required auth type.", null);
        }

        return authType;
    }

    /**
     * Treats the last element of the failure list as the latest failure; an empty list gives an
     * empty Optional.
     */
    private Optional<FailedAuthContext> getLatestFailedAuthContext(LoginContext loginContext) {
        List<FailedAuthContext> failedAuthContexts = loginContext.getFailedAuthContextList();
        if (!failedAuthContexts.isEmpty()) {
            return Optional.of(failedAuthContexts.get(failedAuthContexts.size() - 1));
        }

        return Optional.empty();
    }

    /**
     * allMatch is true on an empty stream, so without the non-empty guard a deny with no recorded
     * failures would be reported as a config error.
     */
    private boolean isDenyDueToAuthConfigError(LoginContext loginContext) {
        return CollectionUtils.isNotEmpty(loginContext.getFailedAuthContextList()) &&
                loginContext.getFailedAuthContextList().stream()
                        .allMatch(failedAuthContext -> AuthFailureCode.AUTH_CONFIG_NOT_FOUND.equals(failedAuthContext.getFailureCode()));
    }

    /**
     * anyMatch is false on an empty list, so no emptiness guard is needed here.
     */
    private boolean isDenyDueToMultipleUserMatch(LoginContext loginContext) {
        return loginContext.getFailedAuthContextList().stream()
                .anyMatch(failedAuthContext -> AuthFailureCode.MULTIPLE_USERS_MATCHED.equals(failedAuthContext.getFailureCode()));
    }

    /**
     * A failure with no message is compared as "", so it never matches the LDAP binding text.
     */
    private boolean isDenyDueToInvalidBinding(LoginContext loginContext) {
        return loginContext.getFailedAuthContextList().stream()
                .anyMatch(failedAuthContext -> AuthFailureCode.AUTHENTICATION_FAILURE.equals(failedAuthContext.getFailureCode()) &&
                        failedAuthContext.getFailureMessage().orElse("").contains("The LDAP binding has failed."));
    }

    /**
     * Uses the same failure code as the binding check; only the message text tells the two apart.
     */
    private boolean isDenyDueToUserNotFound(LoginContext loginContext) {
        return loginContext.getFailedAuthContextList().stream()
                .anyMatch(failedAuthContext -> AuthFailureCode.AUTHENTICATION_FAILURE.equals(failedAuthContext.getFailureCode()) &&
                        failedAuthContext.getFailureMessage().orElse("").contains("Unable to find a user with the given user identifier."));
    }

    /**
     * The non-empty guard is needed for the same reason as in isDenyDueToAuthConfigError.
     */
    private boolean isDenyDueToUnableToGetIdpConfigFromDb(LoginContext loginContext) {
        return CollectionUtils.isNotEmpty(loginContext.getFailedAuthContextList()) &&
                loginContext.getFailedAuthContextList().stream()
                        .allMatch(failedAuthContext -> AuthFailureCode.ERROR_PROCESSING_IDP_CONFIG.equals(failedAuthContext.getFailureCode()));
    }

    private CompletableFuture<Optional<CustomError>> getCustomError(String tenantId, Optional<UUID> customErrorUuidOpt) {
        if (customErrorUuidOpt.isPresent()) {
            // supplyAsync moves the lookup onto the executor. Any failure, in the lookup or in the
            // cache, is logged and becomes an empty Optional.
            return CompletableFuture.supplyAsync(customErrorUuidOpt::get, executor)
                    .thenCompose(customErrorUuid -> customErrorService.getCustomErrorWithCache(tenantId, customErrorUuid))
                    .thenApply(Optional::of)
                    .exceptionally(e -> {
                        log.warn("Could not load custom error with uuid {}", customErrorUuidOpt.get());
                        return Optional.empty();
                    });
        } else {
            return CompletableFuture.completedFuture(Optional.empty());
        }
    }

    /**
     * Lets tests switch the disclaimer requirement without injecting the property.
     */
    @VisibleForTesting
    protected void setForceLoginDisclaimer(boolean forceLoginDisclaimer) {
        this.forceLoginDisclaimer = forceLoginDisclaimer;
    }
}
