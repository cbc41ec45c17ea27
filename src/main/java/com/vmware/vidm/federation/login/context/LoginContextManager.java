/*
 * Builds, loads and updates login contexts for a federation login flow. newLoginContext and
 * getLoginContext return a CompletableFuture whose stages run on the injected executor. Both end
 * in resolveTransientContexts, which resolves, in order, a token context from the request's user
 * token, the domain hint, the user context, and the identity provider of the current
 * authentication context. The synchronous update and add methods return login contexts from
 * with-calls and drop a user identifier, domain hint, user context or token context that no longer
 * agrees with the others. When no user context remains, the successful auth contexts are cleared
 * as well.
 */
package com.vmware.vidm.federation.login.context;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.token.TokenContext;
import com.vmware.vidm.federation.user.UserAttributeName;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.utils.MetricsPublisherUtil;

import java.time.Clock;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Helper to create and update {@link LoginContext}.
 */
@Service
@ParametersAreNonnullByDefault
@TraceSubsegment
public class LoginContextManager {

    private static final Logger log = LoggerFactory.getLogger(LoginContextManager.class);

    /**
     * Passed as includeCurrentAuthContext when a brand new context is built, so
     * resolveCurrentIdentityProvider always empties any current authentication context there.
     */
    private static final boolean DO_NOT_INCLUDE_CURRENT_AUTH_CONTEXT = false;
    
    /**
     * Only newLoginContext resolves with hints; it enables domain hint resolution and is passed on
     * to userContextResolver.
     */
    static final boolean RESOLVE_USING_USER_HINTS = true;
    
    /**
     * Used when an existing context is reloaded: resolveDomainHint returns the context unchanged,
     * and userContextResolver is told not to use hints.
     */
    static final boolean RESOLVE_WITHOUT_USER_HINTS = false;

    /**
     * The duration after which a refresh of {@link UserContext} is needed.
     */
    public static final long TTL_SECONDS_FOR_USER_CONTEXT = TimeUnit.MINUTES.toSeconds(5);

    @Autowired
    private LoginContextService loginContextService;

    /**
     * Every async stage in this class that names an executor is scheduled on this one.
     */
    @Autowired
    @Qualifier("businessOperationsExecutorFederation")
    private ContextPassingExecutor executor;

    @Autowired
    private TokenContextResolver tokenContextResolver;

    @Autowired
    private DomainHintResolver domainHintResolver;

    @Autowired
    private UserContextResolver userContextResolver;

    @Autowired
    private IdentityProviderService identityProviderService;
    
    @Autowired
    private MetricsPublisherUtil metricsPublisherUtil;
    
    /**
     * Creates a new LoginContext using builder {@link LoginContext.Builder}.
     * 
     * @param loginContextBuilder  the builder of the new login context
     * 
     * @return loginContext
     */
    public CompletableFuture<LoginContext> newLoginContext(final LoginContext.Builder loginContextBuilder) {
        // The builder runs on the executor. Transient contexts are then resolved with no current
        // auth context and with hints, and the new id is logged and stored.
        return CompletableFuture.supplyAsync(loginContextBuilder::build, executor)
                .thenCompose(loginContext -> resolveTransientContexts(loginContext, DO_NOT_INCLUDE_CURRENT_AUTH_CONTEXT, RESOLVE_USING_USER_HINTS))
                .thenApply(loginContext -> {
                    log.info("Created new login context with id: {}", loginContext.getContextUuid());
                    // The thread-local attribute is set on whichever thread runs this stage.
                    RequestContextThreadLocal.setAttribute("loginContextId", loginContext.getContextUuid().toString());
                    return loginContext;
                });
    }

    /**
     * Loads an existing login context from the data store.
     * 
     * @param loginContextUuid  the login context ID, not {@code null}
     * @param requestContext  the request context, not {@code null}
     * @param includeCurrentAuthContext  mark if current {@code AuthenticationContext} will be included or not
     * 
     * @return loginContext
     */
    public CompletableFuture<LoginContext> getLoginContext(final String tenantId, final UUID loginContextUuid,
            final RequestContext requestContext, final boolean includeCurrentAuthContext) {
        // An empty lookup becomes a LoginContextNotFoundException thrown inside the stage, so the
        // returned future completes exceptionally instead of holding a value.
        return loginContextService.getLoginContext(tenantId, loginContextUuid)
                .thenApplyAsync(optionalLoginContext -> optionalLoginContext.orElseThrow(() -> new LoginContextNotFoundException(loginContextUuid)), executor)
                .thenApply(loginContext -> {
                    log.info("Loaded login context: {}", loginContextUuid);
                    RequestContextThreadLocal.setAttribute("loginContextId", loginContext.getContextUuid().toString());
                    // Changes in user agent or client IP only produce warnings; the flow is not
                    // rejected.
                    if (!Objects.equals(loginContext.getInitialUserAgent(), requestContext.getUserAgent())) {
                        log.warn("User agent changed during login flow from {} to {}", loginContext.getInitialUserAgent(), requestContext.getUserAgent());
                    }
                    if (!Objects.equals(loginContext.getInitialRequestIp(), requestContext.getRequestIP())) {
                        log.warn("Client IP changed during login flow from {} to {}", loginContext.getInitialRequestIp(), requestContext.getRequestIP());
                    }
                    UUID authStateId = loginContext.getCurrentAuthContext()
                            .map(AuthenticationContext::getAuthStateId)
                            .orElse(null);
                    // Compared only when the stored current auth context carries a state id; a
                    // request with no state id then also logs a mismatch.
                    if (authStateId != null && !authStateId.equals(requestContext.getAuthStateId())) {
                        log.warn("Auth state Id cookie value {} mismatches state Id in context {}", requestContext.getAuthStateId(), authStateId);
                    }
                    // The current request context replaces the stored one, so the later token
                    // resolution reads this request's auth token.
                    return loginContext.withRequestContext(requestContext);
                })
                .thenComposeAsync(loginContext -> resolveTransientContexts(loginContext, includeCurrentAuthContext, RESOLVE_WITHOUT_USER_HINTS), executor);
    }

    /**
     * Updates the {@link UserIdentifier} in a login context.
     * @param loginContext  the current login context, not {@code null}
     * @param userIdentifier  the new user identifier, not {@code null}
     * @param optionalUserContext  optional update for user context
     * @return the updated login context, not {@code null}
     */
    public LoginContext updateUserIdentifier(final LoginContext loginContext, final UserIdentifier userIdentifier, final Optional<UserContext> optionalUserContext) {
        // An empty optionalUserContext removes the stored user context, while the identifier is
        // always set.
        final LoginContext updatedLoginContext = loginContext.withUserContext(optionalUserContext)
                                                             .withUserIdentifier(Optional.of(userIdentifier));
        
        // If the update left no user context, the successful auth contexts are dropped too.
        return clearSuccessAuthContextIfNeeded(updatedLoginContext);
    }

    /**
     * Updates the domain hint in a login context.
     * @param loginContext  the current login context, not {@code null}
     * @param validDomainHint  the new domainHint, not {@code null}
     * @return the updated login context, not {@code null}
     */
    public LoginContext updateDomainHint(final LoginContext loginContext, final String validDomainHint) {
        // Same hint as before: nothing changes, and successful auth contexts are kept.
        if (Objects.equals(loginContext.getDomainHint().orElse(null), validDomainHint)) {
            return loginContext;
        }
        
        // This may drop a user context from another domain, and with it the token context, which
        // the next line then follows by clearing successful auth contexts.
        final LoginContext updatedLoginContext = updateDomainHintAndClearUserAndTokenContextIfNecessary(loginContext, validDomainHint);

        return clearSuccessAuthContextIfNeeded(updatedLoginContext);
    }

    /**
     * Updates the {@link UserContext} in a login context.
     * 
     * @param loginContext  current loginContext, not {@code null}
     * @param newUserContext  the new user context, not {@code null}
     * 
     * @return updated loginContext
     */
    public LoginContext updateUserContext(final LoginContext loginContext, final UserContext newUserContext) {
        // Example: the new user has UUID A and the token context belongs to user B, so the token
        // context is dropped. A new user with no UUID also drops it. The identifier and domain
        // hint survive only if they match the new user.
        return loginContext
               .withUserContext(Optional.of(updateFromExistingContext(loginContext.getUserContext(), newUserContext)))
               .withUserIdentifier(loginContext.getUserIdentifier()
                            .filter(u -> doesUserContextMatchUserIdentifier(Optional.of(newUserContext), loginContext.getUserIdentifier())))
               .withDomainHint(loginContext.getDomainHint()
                            .filter(d -> doesUserContextMatchDomainHint(Optional.of(newUserContext), loginContext.getDomainHint())))
               .withTokenContext(loginContext.getTokenContext()
                            .filter(tokenContext -> newUserContext.getUserUuid()
                                                                 .filter(userUuid -> Objects.equals(userUuid, tokenContext.getUserUuid()))
                                                                 .isPresent()));
    }

    /**
     * Merging happens only when the stored user has no UUID or the same UUID. For a stored UUID A
     * and a new UUID B, the new context is used unmerged, and the old attributes and JIT settings
     * are discarded.
     */
    private UserContext updateFromExistingContext(final Optional<UserContext> existingUserContext, final UserContext newUserContext) {
        return existingUserContext.filter(userContext -> !userContext.getUserUuid().isPresent() ||
                                                         Objects.equals(userContext.getUserUuid(), newUserContext.getUserUuid()))
                                  .map(userContext -> mergeUserContexts(newUserContext, userContext))
                                  .orElse(newUserContext);
    }

    private UserContext mergeUserContexts(final UserContext newUserContext, final UserContext existingUserContext) {
        // Pass-through attributes are merged first, and the JIT settings are then applied on top
        // of that result.
        final UserContext mergedNewUserContext = mergePassthroughAttributes(newUserContext, existingUserContext.getUserAttributes());
        return mergeJitSettings(mergedNewUserContext, existingUserContext);
    }

    private UserContext mergePassthroughAttributes(final UserContext newUserContext, final Map<String, String> userAttributes) {
        // Only non-blank entries from userAttributes whose keys are in PASS_THROUGH_ATTRIBUTES are
        // added, and on a key clash the second stream wins. Example: new {k=a} plus pass-through
        // {k=b} gives {k=b}. Non pass-through keys from userAttributes are not carried over.
        return newUserContext.withUserAttributes(Stream
                .concat(newUserContext.getUserAttributes().entrySet().stream(), userAttributes.entrySet().stream()
                        .filter(e -> UserAttributeName.PASS_THROUGH_ATTRIBUTES.contains(e.getKey()) && StringUtils.isNotBlank(e.getValue())))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (newEntry, existingEntry) -> existingEntry))
                );
    }

    private UserContext mergeJitSettings(final UserContext newUserContext, final UserContext existingUserContext) {
        // JIT settings are taken from the new context if it is a JIT user, otherwise from the existing one.
        boolean groupMembershipEnabled = false;
        // Filled with addAll, so the result holds its own list rather than either input's list.
        List<String> groupMembershipCopy = new ArrayList<>();
        boolean dynamicUserAttrsEnabled = false;

        if (newUserContext.isJustInTimeUser()) {
            groupMembershipEnabled = newUserContext.isGroupMembershipEnabled();
            groupMembershipCopy.addAll(newUserContext.getGroupMembership());
            dynamicUserAttrsEnabled = newUserContext.isJitDynamicUserAttrsEnabled();
        } else if (existingUserContext.isJustInTimeUser()) {
            groupMembershipEnabled = existingUserContext.isGroupMembershipEnabled();
            groupMembershipCopy.addAll(existingUserContext.getGroupMembership());
            dynamicUserAttrsEnabled = existingUserContext.isJitDynamicUserAttrsEnabled();
        } // else neither is a JIT user and the JIT settings stay disabled.

        return newUserContext
                .withIsJustInTimeUser(newUserContext.isJustInTimeUser() || existingUserContext.isJustInTimeUser())
                .withGroupMembershipEnabled(groupMembershipEnabled)
                .withGroupMembership(groupMembershipCopy)
                .withJitDynamicUserAttrsEnabled(dynamicUserAttrsEnabled);
    }

    /**
     * Updates the {@link AuthenticationContext} in a login context.
     * @param loginContext  the current login context, not {@code null}
     * @param authenticationContext  the new authentication context, not {@code null}
     * @return the updated login context, not {@code null}
     */
    public LoginContext updateAuthenticationContext(final LoginContext loginContext, final AuthenticationContext authenticationContext) {
        // Only the current authentication context is replaced; user, hint and token contexts are
        // not rechecked here.
        return loginContext.withCurrentAuthenticationContext(Optional.of(authenticationContext));
    }

    /**
     * Add a {@link FailedAuthContext} to this login context.
     * @param failedAuthContext  the {@code FailedAuthContext} to add, not {@code null}
     * @return the updated <code>LoginContext</code>, not {@code null}
     */
    public LoginContext addFailedAuthContext(final LoginContext loginContext, final FailedAuthContext failedAuthContext) {
        // Only this failure code is logged at error level and counted in the processing-exception
        // metric; other codes are just recorded.
        if (AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING.equals(failedAuthContext.getFailureCode())) {
            log.error("Unexpected login failure: loginContextId: {}, failureMessage: {}", loginContext.getContextUuid(),
                    failedAuthContext.getFailureMessage());
            metricsPublisherUtil.publishLoginProcessingExceptionMetric();
        }
        // A failure ends the current authentication attempt, so the current auth context is
        // emptied alongside recording the failure.
        final LoginContext updatedLoginContext =
                loginContext.withFailedAuthContext(failedAuthContext).withCurrentAuthenticationContext(Optional.empty());
        
        // A domain reported by the failure becomes the domain hint only while no factor has
        // succeeded. The switch may drop a user context and token context from a different domain;
        // once any success exists, the domain is ignored.
        return failedAuthContext.getUserDomain()
                                .filter(dmn -> updatedLoginContext.getSuccessfulAuthContextList().isEmpty())
                                .map(userDomain -> updateDomainHintAndClearUserAndTokenContextIfNecessary(updatedLoginContext, userDomain))
                                .orElse(updatedLoginContext);
    }

    /**
     * Add a {@link SuccessAuthContext} to this login context.
     * @param successAuthContext  the {@code SuccessAuthContext} to add, not {@code null}
     * @return the updated <code>LoginContext</code>, not {@code null}
     */
    public LoginContext addSuccessfulAuthContext(final LoginContext loginContext, final UserContext userContext, final SuccessAuthContext successAuthContext) {
        // Handle an earlier entry with the same auth type
        final Optional<SuccessAuthContext> existingSuccessAuthContextOpt = loginContext.getSuccessfulAuthContextList().stream().filter(
                authCtx -> authCtx.getAuthType().equals(successAuthContext.getAuthType())).findFirst();
        existingSuccessAuthContextOpt.ifPresent(existingSuccessAuthContext -> {
            log.info("Duplicate successAuthContext for authType: {}, authTime: {}, removing old occurrence", existingSuccessAuthContext.getAuthType(),
                     existingSuccessAuthContext.getAuthTime());
            loginContext.withSuccessfulAuthContextList(loginContext.getSuccessfulAuthContextList().stream().filter(
                        authCtx -> !authCtx.getAuthType().equals(successAuthContext.getAuthType())).collect(Collectors.toList()));
        });
        
        // The success is added and the attempt in progress is cleared before the user context is
        // merged.
        final LoginContext updatedLoginContext = loginContext.withSuccessfulAuthContext(successAuthContext).withCurrentAuthenticationContext(Optional.empty());
        // Non-blank pass-through attributes from the success override those in userContext.
        // updateUserContext then merges this with the stored user context and prunes the
        // identifier, hint and token context that no longer match.
        return updateUserContext(updatedLoginContext, mergePassthroughAttributes(userContext, successAuthContext.getUserAttributes()));
    }

    /**
     * Clears the {@link UserContext} and related objects and also clears the authentication results
     * from the current login context
     */
    public LoginContext clearUserAndAuthContextInformation(final LoginContext loginContext) {
        // Resets user identity and all auth choices and results, but leaves the current
        // authentication context and request context as they are.
        return loginContext.withDomainHint(Optional.empty())
                           .withUserIdentifier(Optional.empty())
                           .withUserContext(Optional.empty())
                           .withTokenContext(Optional.empty())
                           .withAuthTypeChoice(null)
                           .withAuthTypeChoices(Collections.emptyList())
                           .withSuccessfulAuthContextList(Collections.emptyList())
                           .withFailedAuthContextList(Collections.emptyList())
                           .clearFallbackAuthPrompted();
    }

    /**
     * Checks if the user is authenticated based on token context in the request or successful auth context from login context
     */
    public boolean isUserAuthenticated(final LoginContext loginContext) {
        // Either a resolved token context or at least one successful factor counts as
        // authenticated.
        return loginContext.getTokenContext().isPresent() || !loginContext.getSuccessfulAuthContextList().isEmpty();
    }

    @VisibleForTesting
    protected LoginContext updateDomainHintAndClearUserAndTokenContextIfNecessary(final LoginContext loginContext, final String validDomainHint) {
      // Unchanged hint: the context is returned as is, so user and token contexts are not
      // rechecked.
      if (Objects.equals(loginContext.getDomainHint().orElse(null), validDomainHint)) {
        return loginContext;
    }

    final LoginContext updatedLoginContext = loginContext.withDomainHint(Optional.of(validDomainHint));
    // The user context is kept only if its domain matches the new hint, and it is kept when either
    // side is absent.
    final Optional<UserContext> filteredUserContext = loginContext.getUserContext().filter(u -> doesUserContextMatchDomainHint(loginContext.getUserContext(), updatedLoginContext.getDomainHint()));
    
    // A token context is kept only while a user context survives, so setting a hint on a context
    // with no user context also drops the token context.
    return updatedLoginContext.withUserContext(filteredUserContext)
                              .withTokenContext(loginContext.getTokenContext().filter(tokenContext -> filteredUserContext.isPresent()));
    
    }
    /**
     * Runs only for new contexts. Otherwise the stored hint is kept without contacting
     * domainHintResolver.
     */
    private CompletableFuture<LoginContext> resolveDomainHint(final LoginContext loginContext, final boolean resolveUsingHints) {
        if (!resolveUsingHints) {
            return CompletableFuture.completedFuture(loginContext);
        }
        
        // A token from another domain is dropped before the resolver's result replaces the domain
        // hint.
        return CompletableFuture.supplyAsync(() -> clearTokenContextBasedOnDomainHint(loginContext), executor)
                .thenCompose(context -> domainHintResolver.resolveDomainHint(context.getTenantId(), context.getDomainHint())
                        .thenApply(context::withDomainHint));
    }

    /**
     * Lenient by default: true when either side is absent. Otherwise it looks up the attribute
     * named by the identifier's format. Example: identifier alice against an attribute value bob,
     * or a missing attribute (null), gives false.
     */
    private boolean doesUserContextMatchUserIdentifier(final Optional<UserContext> userContextOptional, final Optional<UserIdentifier> userIdentifier) {
        if (userIdentifier.isPresent() && userContextOptional.isPresent()) {

            final String userIdentifierValueInContext = userContextOptional.get().getUserAttributes().get(userIdentifier.get().getIdentifierFormat().getUserAttributeName());
            if (!Objects.equals(userIdentifier.get().getIdentifier(), userIdentifierValueInContext)) {
                log.debug("User context does not match user identifier hint");
                return false;
            }
        }
        return true;
    }

    @VisibleForTesting
    boolean doesUserContextMatchDomainHint(final Optional<UserContext> userContextOptional, final Optional<String> domainHint) {
        // Like the identifier check, an absent hint or absent user context counts as a match.
        if (domainHint.isPresent() && userContextOptional.isPresent()) {

            if (!Objects.equals(domainHint, userContextOptional.get().getDomain())) {
                log.debug("User context does not match domain hint");
                return false;
            }
        }
        return true;
    }

    private LoginContext clearSuccessAuthContextIfNeeded(final LoginContext loginContext) {
        // Example: an update that leaves no user context turns a list of two successes into an
        // empty list, while any present user context keeps the list intact.
        return loginContext.getUserContext().isPresent() ?
                loginContext : loginContext.withSuccessfulAuthContextList(Collections.emptyList());
    }

    private CompletableFuture<LoginContext> resolveTransientContexts(final LoginContext loginContext,
            final boolean includeCurrentAuthContext, final boolean resolveUsingHints) {
        // Resolve Token context and insert into login context
        return resolveTokenContext(loginContext)
            .thenApply(loginContext::withTokenContext)
        // Resolve Domain hint and insert into login context
            .thenCompose(context -> resolveDomainHint(context, resolveUsingHints))
        // Resolve user context and insert into login context
            .thenCompose(loginContextUpdated -> resolveUserContext(loginContextUpdated, resolveUsingHints))
        // Resolve current identity provider and insert into login context
            .thenCompose(loginContextUpdated -> resolveCurrentIdentityProvider(loginContextUpdated, includeCurrentAuthContext));
    }

    private LoginContext clearTokenContextBasedOnDomainHint(final LoginContext loginContext) {
        // Only acts when there is a non-blank hint and the request carries an auth token.
        if (loginContext.getDomainHint().filter(StringUtils::isNotBlank).isPresent()
                && loginContext.getRequestContext().getAuthToken().isPresent()) {
            // A blank or missing domain in the token becomes null, which keeps the token context.
            final String domainInToken = loginContext.getRequestContext().getAuthToken()
                    .filter(token -> StringUtils.isNotBlank(token.getDomain()))
                    .map(AuthToken::getDomain)
                    .map(String::trim)
                    .orElse(null);
            // Trimmed, case-insensitive compare. Example: hint " Example.com " and token domain
            // example.com match, so the token context is kept; hint other.com clears it.
            if (domainInToken != null && !loginContext.getDomainHint()
                    .map(String::trim)
                    .filter(domainHint -> domainHint.equalsIgnoreCase(domainInToken))
                    .isPresent()) {
                log.info("Clearing token context since domain in hint: {} does not match domain in token: {}", loginContext.getDomainHint(), domainInToken);
                return loginContext.withTokenContext(Optional.empty());
            }
        }
        return loginContext;
    }

    private CompletableFuture<LoginContext> resolveUserContext(final LoginContext loginContext, boolean resolveUsingHints) {
        final Optional<UserContext> userContextOptional = loginContext.getUserContext();

        // JIT user contexts are reused at any age. Others are reused while younger than the TTL.
        // Example: loaded at 10:00 and checked at 10:04, the context is reused; at 10:06 it is
        // fetched again.
        if (userContextOptional.filter(UserContext::isJustInTimeUser).isPresent()
            || userContextOptional.isPresent() && !hasTtlExpiredSince(userContextOptional.get().getContextLoadDate(), TTL_SECONDS_FOR_USER_CONTEXT)) {

            return CompletableFuture.completedFuture(loginContext);
        }

        // userContextResolver's result replaces the stored user context, and an empty result
        // clears it.
        return userContextResolver.tryResolveUserContext(loginContext, resolveUsingHints)
                .thenApplyAsync(loginContext::withUserContext, executor)
                .thenApply(loginContextUpdated -> {
                    if (!loginContextUpdated.getUserContext().isPresent()) {
                        if (loginContextUpdated.getTokenContext().isPresent()) {
                            log.info("Clearing token context since user could not fetched based on hints");
                        }
                       // Without a resolved user, the token context and successful auth contexts
                       // are both cleared.
                       return loginContextUpdated.withTokenContext(Optional.empty()).withSuccessfulAuthContextList(Collections.emptyList());
                    }

                    // The request's token subject must equal the resolved user's UUID, or the
                    // token context is cleared.
                    if (!doesTokenMatchUserContext(loginContextUpdated.getRequestContext().getAuthToken(), loginContextUpdated.getUserContext())) {
                        log.info("Clearing token context since it does not match user");
                        return loginContextUpdated.withTokenContext(Optional.empty());
                    }

                    return loginContextUpdated;
                });
    }

    private CompletableFuture<LoginContext> resolveCurrentIdentityProvider(final LoginContext loginContext, final boolean includeCurrentAuthContext) {
        
        final Optional<AuthenticationContext> authContextOptional = loginContext.getCurrentAuthContext();
        // When not requested, any current authentication context is removed, with a warning if one
        // was there.
        if (!includeCurrentAuthContext) {
            // Clear the authentication context from login context
            if (authContextOptional.isPresent()) {
                log.warn("Clearing current authentication context since it is not requested when loading login context {}",
                        loginContext.getContextUuid());
            }
            return CompletableFuture.completedFuture(loginContext.withCurrentAuthenticationContext(Optional.empty()));
        }
        
        // The identity provider is looked up only when the current auth context names an IdP UUID;
        // otherwise the context passes through unchanged.
        if (authContextOptional.isPresent()) {
            final Optional<UUID> identityProviderUuidOptional = authContextOptional.get().getIdentityProviderUuid();
            if (identityProviderUuidOptional.isPresent()) {
                final AuthenticationContext authenticationContext = authContextOptional.get();
                final UUID identityProviderUuid = identityProviderUuidOptional.get();
                
                log.debug("Loading identity provider for login context: {}, idp uuid: {}", loginContext.getContextUuid(), identityProviderUuid);
                
                return loadIdentityProvider(loginContext.getTenantId(), identityProviderUuid)
                        .thenApply(identityProviderOptional -> {
                            identityProviderOptional.ifPresent(authenticationContext::withIdentityProvider);
                            
                            if (!identityProviderOptional.isPresent()) {
                                log.warn("Clearing current authentication context for login context :{} since IDP : {} is no longer present",
                                        loginContext.getContextUuid(), identityProviderUuid);
                                loginContext.withCurrentAuthenticationContext(Optional.empty());
                            }                         
                            return loginContext;
                        });
            }
        }
        
        return CompletableFuture.completedFuture(loginContext);
    }
    
    private CompletableFuture<Optional<IdentityProvider>> loadIdentityProvider(final String tenantId, final UUID identityProviderUuid) {
        // The identity provider is chosen from the tenant's active identity providers by id. A
        // disabled one yields empty, the same as an id that is not in the list.
        return identityProviderService.getActiveIdentityProviders(tenantId)
                .thenApplyAsync(activeIdps -> activeIdps.getIdentityProviders().stream()
                        .filter(idp -> idp.getIdpId().equals(identityProviderUuid)).findFirst(), executor)
                .thenApply(identityProviderOptional -> identityProviderOptional.filter(identityProvider -> {
                    if (identityProvider.getDisabled()) {
                        log.info("Identity provider in current auth context with uuid: {} disabled", identityProviderUuid);
                        return false;
                    }
                    return true;
                }))
                .exceptionally(ex -> {
                    // The throwable from ExceptionUtils.cleanseTop is what gets tested and
                    // rethrown. Only IdentityProviderNotFoundException is turned into an empty
                    // result; every other failure still fails the future.
                    final Throwable t = ExceptionUtils.cleanseTop(ex);
                    if (t instanceof IdentityProviderNotFoundException) {
                        log.warn("Identity provider in current auth context with uuid: {} not found", identityProviderUuid);
                        return Optional.empty();
                    }
                    throw new CompletionException(t);
                });
    }
    
    private CompletableFuture<Optional<TokenContext>> resolveTokenContext(final LoginContext loginContext) {
        // Only tokens with principal type USER are considered; other tokens give no token context.
        final Optional<AuthToken> userTokenOptional = loginContext.getRequestContext()
                .getAuthToken()
                .filter(token -> "USER".equals(token.getPrincipalType()));

        if (!userTokenOptional.isPresent()) {
            log.debug("No user token in request");
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // A token whose subject differs from the stored user's UUID is ignored once a factor has
        // succeeded.
        if (!doesTokenMatchUserContext(userTokenOptional, loginContext.getUserContext())) {
            if (!loginContext.getSuccessfulAuthContextList().isEmpty()) {
                log.debug("Ignoring token since it does not match user context with UUID: {}, login context: {}", 
                        loginContext.getUserContext().map(UserContext::getUserUuid), loginContext.getContextUuid());
                return CompletableFuture.completedFuture(Optional.empty());
            }
            log.info("Clearing user context and failed auth context since it does not match token in request for login context: {}", loginContext.getContextUuid());
            // clear user and failed login context since token in request does not match user
            loginContext.withUserContext(Optional.empty())
                        .withFailedAuthContextList(Collections.emptyList());
        }

        // In the remaining cases the token is resolved even if it mismatched a user who has no
        // successes yet.
        log.debug("Resolving token context from auth token");
        return tokenContextResolver.resolveTokenContext(userTokenOptional.get())
                .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * Compares the user UUID's string form with the token subject; an absent token or user counts
     * as a match, and a user with no UUID never matches a present token.
     */
    private boolean doesTokenMatchUserContext(final Optional<AuthToken> authTokenOptional, final Optional<UserContext> userContextOptional) {
        if (authTokenOptional.isPresent() && userContextOptional.isPresent()) {
            return Objects.equals(userContextOptional.get().getUserUuid().map(UUID::toString).orElse(null), authTokenOptional.get().getSubject());
        }
        return true;
    }

    private boolean hasTtlExpiredSince(final LocalDateTime dateTime, long ttlSeconds) {
        // Expired means strictly older than now minus ttlSeconds. Example: with TTL 300, now at
        // 10:06 and a load at 10:00, 10:00 is before 10:01, so it has expired.
        return dateTime.isBefore(getCurrentTime().minus(ttlSeconds, ChronoUnit.SECONDS));
    }

    private LocalDateTime getCurrentTime() {
        // LocalDateTime carries no zone, so the load dates compared against this must also be
        // recorded in UTC.
        return LocalDateTime.now(Clock.systemUTC());
    }
}
