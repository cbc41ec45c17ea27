package com.vmware.vidm.federation.login.processor;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.auth.common.config.VidmConfigProvider;
import com.vmware.vidm.auth.common.user.AbstractUserFetchException;
import com.vmware.vidm.auth.common.user.MultipleUsersMatchedException;
import com.vmware.vidm.auth.common.user.NoMatchingUserFoundException;
import com.vmware.vidm.auth.common.user.UserDisabledException;
import com.vmware.vidm.auth.common.user.UserFetchFailureException;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.federation.UnexpectedRuntimeException;
import com.vmware.vidm.federation.authenticator.JitSettings;
import com.vmware.vidm.federation.login.AccessDeniedException;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.InvalidUserIdentifierException;
import com.vmware.vidm.federation.login.context.FailedAuthContext;
import com.vmware.vidm.federation.login.context.LoginContext;
import com.vmware.vidm.federation.login.context.LoginContextManager;
import com.vmware.vidm.federation.login.context.SuccessAuthContext;
import com.vmware.vidm.federation.login.context.UserContext;
import com.vmware.vidm.federation.user.UserFetcher;
import com.vmware.vidm.federation.user.UserIdentifier;
import com.vmware.vidm.federation.user.UserIdentifierFormat;
import com.vmware.vidm.federation.user.UserIdentifierSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

import static com.vmware.vidm.common.exception.util.ExceptionUtils.cleanseTop;
import static com.vmware.vidm.federation.login.AuthFailureCode.MULTIPLE_USERS_MATCHED;
import static com.vmware.vidm.federation.login.AuthFailureCode.UNEXPECTED_FAILURE_DURING_PROCESSING;
import static com.vmware.vidm.federation.login.AuthFailureCode.USER_NOT_MATCHED;
import static com.vmware.vidm.federation.login.context.DenyReasonCode.MULTIPLE_USERS_FOUND;
import static com.vmware.vidm.federation.login.context.DenyReasonCode.USER_IS_DISABLED;
import static com.vmware.vidm.federation.login.context.DenyReasonCode.USER_NOT_FOUND;
import static com.vmware.vidm.federation.user.UserRole.ADMINISTRATOR;
import static com.vmware.vidm.federation.user.UserRole.OPERATOR;
import static com.vmware.vidm.federation.utils.FederationUtils.containsIgnoreCases;
import static com.vmware.vidm.federation.utils.FederationUtils.equalsIgnoreCases;
import static java.util.Collections.emptyList;
import static java.util.concurrent.CompletableFuture.completedFuture;
import static org.apache.commons.collections.CollectionUtils.isEmpty;
import static org.apache.commons.lang3.StringUtils.isBlank;
import static org.apache.commons.lang3.StringUtils.isNotBlank;

@Component
@TraceSubsegment
public class AuthResponseUserResolver {

    private static final Logger log = LoggerFactory.getLogger(AuthResponseUserResolver.class);

    private final UserFetcher userFetcher;
    private final LoginContextManager loginContextManager;
    private final VidmConfigProvider vidmConfigProvider;
    private final ContextPassingExecutor executor;

    @Autowired
    public AuthResponseUserResolver(UserFetcher userFetcher,
                                    LoginContextManager loginContextManager,
                                    VidmConfigProvider vidmConfigProvider,
                                    @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.userFetcher = userFetcher;
        this.vidmConfigProvider = vidmConfigProvider;
        this.loginContextManager = loginContextManager;
        this.executor = executor;
    }

    /**
     * Before accepting the successful auth step response, ensures the user associated with the login context matches
     * the user profile associated with the response. If there is a matching user in the login context, returns a
     * completable future with that user. Otherwise, if it finds an existing matching user, it returns a completable
     * future with that user context. Otherwise, it returns a completable future with a JIT user based on the
     * information in the response or, if none of those passes, returns a completable future with exception of type
     * {@link AuthenticationFailureException}.
     *
     * @param loginContext   existing
     * @param authContext  most recent context from which user profile has to be checked
     * @param candidateUserDomains candidate domains to check the users in.
     */
    public CompletableFuture<UserContext> resolveUserContextForResponse(
        LoginContext loginContext,
        SuccessAuthContext authContext,
        Set<String> candidateUserDomains,
        JitSettings jitSettings,
        Set<UUID> jitAdminRoleSetUUids) {

        // A user already matched in the login context is rebuilt as a JIT user when JIT is
        // enabled, so response attributes and groups replace stored ones; if none matched, the
        // user is fetched by nameId or created.
        return matchUserContext(loginContext, authContext, candidateUserDomains, jitSettings, jitAdminRoleSetUUids)
            .thenCompose(userContextOpt -> userContextOpt
                .map(userContext -> jitSettings.isJitEnabled()
                    ? createJitUserContext(authContext, Optional.of(userContext), candidateUserDomains, jitSettings, jitAdminRoleSetUUids)
                    : CompletableFuture.completedFuture(userContext))
                .orElseGet(() -> fetchOrCreateJitUserContext(loginContext, authContext, candidateUserDomains, jitSettings, jitAdminRoleSetUUids)));
    }

    /**
     * When dealing with a non discovered user identifier, it might be that the IDP sends a user identifier that needs to be
     * resolved to a user id supported by WS1 Broker (userId or default user principal name). This method tries to perform that resolution.
     *
     * @param loginContext
     * @param failedAuthContext
     * @return a completable future with either an updated login context with a resolved identifier that points to an
     *         already existing user or the old, not modified login context if nothing to update (i.e. identifier
     *         already resolved)
     */
    public CompletableFuture<LoginContext> resolveAndUpdateUserIdentifier(LoginContext loginContext,
                                                                          FailedAuthContext failedAuthContext) {

        // Every stage runs on the injected executor. With no identifier to resolve, the login
        // context comes back unchanged.
        return CompletableFuture
            .supplyAsync(() -> getUserIdentifierToResolve(loginContext, failedAuthContext), executor)
            .thenComposeAsync(userIdentifierFromFailedAuthOpt ->
                userIdentifierFromFailedAuthOpt
                    .map(userIdentifier -> {
                        log.info("User identifier input received from failed auth: {}={}, try to resolve user",
                            userIdentifier.getIdentifierFormat(), userIdentifier.getIdentifier());
                        // The search is limited to the failed auth's domain when it has one and
                        // runs across all domains otherwise. Success and failure both yield a
                        // future, which the final identity compose flattens into one result.
                        return userFetcher
                            .fetchUser(loginContext.getTenantId(),
                                userIdentifier.getIdentifierFormat().getUserAttributeName(),
                                userIdentifier.getIdentifier(),
                                failedAuthContext.getUserDomain()
                                    .map(Collections::singletonList)
                                    .orElse(emptyList()))
                            .thenApply(userContext ->
                                loginContextManager.updateUserIdentifier(loginContext, userIdentifier, Optional.of(userContext)))
                            .thenApply(CompletableFuture::completedFuture)
                            .exceptionally(ex -> {
                                // Failures arrive wrapped in CompletionException, so unwrap before
                                // the instanceof checks below.
                                final Throwable cause = cleanseTop(ex);
                                log.warn("Unable to find user returned in failed auth context", cause);
                                // The identifier is stored with no user before deciding whether
                                // the failure is fatal, so the context records the unresolved
                                // input either way.
                                loginContextManager.updateUserIdentifier(loginContext, userIdentifier, Optional.empty());
                                if (cause instanceof AbstractUserFetchException) {
                                    // Fetch failures fail only when checkForInvalidUserException
                                    // does; otherwise the updated login context is returned.
                                    return checkForInvalidUserException(loginContext, failedAuthContext, (AbstractUserFetchException) cause)
                                        .thenApply(none -> loginContext);
                                } else {
                                    // Anything else is not a lookup outcome and fails the whole
                                    // future.
                                    throw new CompletionException(cause);
                                }
                            })
                            .thenCompose(Function.identity());
                    })
                    .orElse(completedFuture(loginContext)), executor);
    }

    /**
     * Fails with InvalidUserIdentifierException only for AUTH_CONFIG_NOT_FOUND on a non-API call
     * when identifier-based login is enabled for the tenant. When that login is disabled, it
     * completes normally.
     */
    private CompletableFuture<Void> checkForInvalidUserException(LoginContext loginContext, FailedAuthContext failedAuthContext,
                                                                 AbstractUserFetchException userFetchException) {
        if (failedAuthContext.getFailureCode() == AuthFailureCode.AUTH_CONFIG_NOT_FOUND
            && !loginContext.isApiCall()) {
            // if failed auth context contains the user identifier input and user can't be found, and this is not an API call,
            // try to understand if the user identifier login is enabled so we can signal this user has an invalid identifier
            return vidmConfigProvider
                .isIdentifierBasedLoginEnabled(loginContext.getTenantId())
                .thenApply(Optional::of)
                .thenAccept(isIdentifierLoginOpt -> isIdentifierLoginOpt
                    .filter(identifierLogin -> !identifierLogin)
                    .orElseThrow(() -> new InvalidUserIdentifierException(loginContext, userFetchException)));
        }
        // Other failure codes, or API calls, are not reported as an invalid identifier.
        return completedFuture(null);
    }

    /**
     * Returns an identifier only when no user is authenticated yet and the context's identifier
     * did not come from INPUT. The failed auth's identifier needs a non-blank name and value and a
     * recognised format. It is also dropped if the current user context already holds that exact
     * value in the format's attribute, in the same domain when the failed auth names one. The
     * value comparison is case-sensitive.
     */
    private Optional<UserIdentifier> getUserIdentifierToResolve(LoginContext loginContext, FailedAuthContext failedAuthContext) {
        if (!loginContextManager.isUserAuthenticated(loginContext)
            // identifier provided by input - if present was already validated and resolved
            && !loginContext.getUserIdentifier()
            .filter(input -> input.getIdentifierSource() == UserIdentifierSource.INPUT)
            .isPresent()) {
            // user id specified but couldn't select user when input have been manually placed
            return failedAuthContext.getUserIdentifier()
                .filter(uin -> isNotBlank(uin.getValue()) && isNotBlank(uin.getName()))
                .map(userIdentifierTO -> UserIdentifierFormat.from(userIdentifierTO.getName())
                    .map(format -> new UserIdentifier(userIdentifierTO.getValue(), format, UserIdentifierSource.INPUT)))
                .flatMap(Function.identity())
                .filter(identifierFromFailedAuth -> !loginContext.getUserContext()
                    .filter(userContext -> !failedAuthContext.getUserDomain().isPresent() || equalsIgnoreCases(failedAuthContext.getUserDomain(), userContext.getDomain()))
                    .filter(userContext ->
                        identifierFromFailedAuth.getIdentifier().equals(userContext.getUserAttributes().get(identifierFromFailedAuth.getIdentifierFormat().getUserAttributeName())))
                    .isPresent());
        } else {
            // An authenticated user or an input identifier has already been resolved, so there is
            // nothing to look up.
            return Optional.empty();
        }
    }

    @VisibleForTesting
    protected CompletableFuture<Optional<UserContext>> matchUserContext(
        LoginContext loginContext,
        SuccessAuthContext successAuthContext,
        Set<String> candidateUserDomains,
        JitSettings jitSettings,
        Set<UUID> jitAdminRoleSetUUids) {

        // An empty result means "no user matched yet", and the caller then fetches by nameId.
        final Optional<UserContext> userContextOptional = loginContext.getUserContext();
        if (!userContextOptional.isPresent()) {
            // login context does not contain any user context, nothing about JIT and non-JIT user matches yet
            return CompletableFuture.completedFuture(Optional.empty());
        }

        final UserContext existingUserContext = userContextOptional.get();
        // The "id" check ignores case on both the attribute name and the UUID text, so an
        // upper-case UUID in the nameId still matches.
        if (successAuthContext.getNameIdUserAttributeName().equalsIgnoreCase("id")
            && existingUserContext.getUserUuid()
            .filter(uuid -> uuid.toString().equalsIgnoreCase(successAuthContext.getNameId())).isPresent()) {
            // if user is already in the login context and the NameID format is just the userUUID, then we can easily try to see if it match
            return CompletableFuture.completedFuture(userContextOptional);
        } else if (!existingUserContext.getUserAttributes().containsKey(successAuthContext.getNameIdUserAttributeName())) {
            // the existing user has no value for the nameId attribute, so the user is selected again by nameId
            return fetchOrCreateJitUserContext(loginContext, successAuthContext, candidateUserDomains, jitSettings, jitAdminRoleSetUUids)
                .thenApply(Optional::of);
        } else if (!doesUserMatch(existingUserContext, successAuthContext, candidateUserDomains)) {
            // Throws in the strict cases; otherwise the empty result lets the caller select the
            // user again by nameId.
            handleUserMismatch(loginContext, existingUserContext, successAuthContext, candidateUserDomains);
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Same value as userContextOptional; the existing user matched on nameId and domain.
        return CompletableFuture.completedFuture(loginContext.getUserContext());
    }

    private void handleUserMismatch(LoginContext loginContext, UserContext existingUserContext,
                                    SuccessAuthContext successAuthContext, Set<String> candidateUserDomains) {

        // Only the presence of the parameter counts; its value is ignored.
        final boolean strictHints = loginContext.getRequestParameters().containsKey("strictHints");
        if (strictHints // user hint is required for the external login, we shouldn't auth against different user then minted initially
            || !isEmpty(loginContext.getSuccessfulAuthContextList())) { // a response was already accepted, so the user can't be changed anymore
            log.warn(
                "User with nameId attribute: {}={} and domains for response {} not matched with user in existing context "
                    + "with userId {} and domain {}, strictHints={}",
                successAuthContext.getNameIdUserAttributeName(),
                successAuthContext.getNameId(),
                candidateUserDomains,
                existingUserContext.getUserUuid(), existingUserContext.getDomain(), strictHints);
            // Otherwise the mismatch is tolerated and the user from the response replaces the one
            // in the context.
            throw new AuthenticationFailureException(USER_NOT_MATCHED);
        }
    }

    /**
     * User is identified via attributes based on the name id user attribute name and the domains from the auth
     * response. We check if the successful auth has the same name id and domain as currently existing user.
     *
     * @return true if user matches or false otherwise
     */
    @VisibleForTesting
    protected boolean doesUserMatch(UserContext userContext, SuccessAuthContext successAuthContext, Set<String> candidateUserDomains) {
        // nameId == user id so we can just compare user id in the context
        if (successAuthContext.getNameId().equalsIgnoreCase(userContext.getUserAttributes().get(successAuthContext.getNameIdUserAttributeName()))) {
            // it is sufficient to find an existing domain-less user in the login lookup
            return candidateUserDomains.isEmpty()
                // if we have a domain and it is equal then users match
                || userContext.getDomain().filter(domain -> containsIgnoreCases(candidateUserDomains, domain)).isPresent();
        }
        // A user without the nameId attribute never matches here; a null attribute value compares
        // unequal.
        return false;
    }

    private CompletableFuture<UserContext> fetchOrCreateJitUserContext(LoginContext loginContext,
                                                                       SuccessAuthContext successAuthContext,
                                                                       Set<String> candidateUserDomains,
                                                                       JitSettings jitSettings,
                                                                       Set<UUID> jitAdminRoleSetUUids) {
        log.info("Fetching user for jit login context: {} on attribute {}={}, domains: {}",
            loginContext.getContextUuid(),
            successAuthContext.getNameIdUserAttributeName(), successAuthContext.getNameId(), candidateUserDomains);
        // The domain set is copied into a list for the fetcher. An empty set searches without a
        // domain restriction.
        return userFetcher.fetchUser(loginContext.getTenantId(), successAuthContext.getNameIdUserAttributeName(),
            successAuthContext.getNameId(), new ArrayList<>(candidateUserDomains))
            .thenApplyAsync(fetchedUserContext -> {
                // If they are the same, then we don't have to validate anything. Otherwise, we should validate that they match.
                loginContext.getUserContext()
                    .ifPresent(existingUserContext -> {
                        // Objects.equals on the Optionals means two users without a UUID count as
                        // the same user.
                        if (!Objects.equals(existingUserContext.getUserUuid(), fetchedUserContext.getUserUuid())) {
                            handleUserMismatch(loginContext, existingUserContext, successAuthContext, candidateUserDomains);
                        }
                    });
                return fetchedUserContext;
            }, executor)
            .thenApply(userContext -> jitSettings.isJitEnabled()
                    ? createJitUserContext(successAuthContext, Optional.of(userContext), candidateUserDomains, jitSettings, jitAdminRoleSetUUids)
                    : CompletableFuture.completedFuture(userContext)
            )
            // Exceptions from above lambdas are wrapped into CompletionException, make sure to unwrap
            // them before inspecting in exceptionally method, else they won't be caught by
            // instanceof checks
            .exceptionally(e -> {
                // Unwrap first so the instanceof checks see the original fetch exception.
                Throwable cleansedException = cleanseTop(e);
                // With JIT on, a missing or disabled user becomes a new JIT user with no UUID,
                // group UUIDs or fetched role.
                if (((cleansedException instanceof NoMatchingUserFoundException) || (cleansedException instanceof UserDisabledException))
                        && jitSettings.isJitEnabled()) {
                    // The local-admin check chained at the end still applies to this JIT user,
                    // whose role is the default.
                    return createJitUserContext(successAuthContext, Optional.empty(), candidateUserDomains, jitSettings, jitAdminRoleSetUUids);
                }
                // if JIT is not enabled, or if it is enabled but the error isn't NoMatchingUserFound or UserDisabled,
                // the error is turned into the matching failure
                return handleUserFetchErrors(cleansedException, loginContext, successAuthContext.getNameIdUserAttributeName(), successAuthContext.getNameId(), candidateUserDomains);
            }).thenCompose(Function.identity())
            .thenApply(userContext -> verifyUserIsLocalAdminIfRequired(loginContext, userContext));
    }

    /**
     * Local admin login accepts only ADMINISTRATOR or OPERATOR. Denial reports USER_NOT_FOUND, so
     * other users see the same outcome as an unknown user.
     */
    private UserContext verifyUserIsLocalAdminIfRequired(LoginContext loginContext, UserContext userContext) {
        if (loginContext.isLocalAdminLogin() && userContext.getUserRole() != ADMINISTRATOR && userContext.getUserRole() != OPERATOR) {
            log.warn("Local admin login endpoint was used by non-admin user: {}, denying access", userContext.getUserUuid());
            throw new AccessDeniedException(USER_NOT_FOUND, loginContext);
        }
        return userContext;
    }

    /**
     * Always throws; the generic return type only lets it sit as the value of an exceptionally
     * handler. A mismatch failure raised earlier passes through unchanged.
     */
    private <T> T handleUserFetchErrors(Throwable cleansedException, LoginContext loginContext, String userAttributeName,
                                 String userAttributeValue, Set<String> domainsSearched) {
        if (cleansedException instanceof AuthenticationFailureException) {
            throw (AuthenticationFailureException) cleansedException;
        } else if (cleansedException instanceof NoMatchingUserFoundException) {
            log.warn("User fetching exception with nameId {}, nameIdFormat {}, and domains {}, user not found", userAttributeValue, userAttributeName, domainsSearched);
            throw new AccessDeniedException(USER_NOT_FOUND, loginContext);
        } else if (cleansedException instanceof MultipleUsersMatchedException) {
            log.warn("Multiple users found with nameId {}, nameIdFormat {}, and domains {}", userAttributeValue, userAttributeName, domainsSearched);
            // Exactly one searched domain gets the dedicated deny reason; zero or several domains
            // fail with MULTIPLE_USERS_MATCHED instead.
            if (domainsSearched.size() == 1) {
                // specific message for multiple users with same domain
                throw new AccessDeniedException(MULTIPLE_USERS_FOUND, loginContext);
            } else {
                throw new AuthenticationFailureException(MULTIPLE_USERS_MATCHED);
            }
        } else if (cleansedException instanceof UserDisabledException) {
            log.info("User fetching exception with nameId {}, nameIdFormat {}, and domains {}, user is disabled", userAttributeValue, userAttributeName, domainsSearched);
            throw new AccessDeniedException(USER_IS_DISABLED, loginContext);
        } else if (cleansedException instanceof UserFetchFailureException) {
            log.error("User fetching exception with nameId {}, nameIdFormat {}, and domains {}, failed to fetch user", userAttributeValue, userAttributeName, domainsSearched);
            throw new AuthenticationFailureException(UNEXPECTED_FAILURE_DURING_PROCESSING);
        } else {
            // Unknown failures are logged and rethrown as UnexpectedRuntimeException.
            return convertAndThrow(cleansedException);
        }
    }

    /**
     * Builds the JIT user in memory only. UUID, group UUIDs and role carry over from the fetched
     * user when there is one, so an existing user keeps its identity while attributes and groups
     * come from the response.
     */
    private CompletableFuture<UserContext> createJitUserContext(
        SuccessAuthContext authResponse,
        Optional<UserContext> fetchedUserContext,
        Set<String> candidateUserDomains,
        JitSettings jitSettings,
        Set<UUID> jitAdminRoleSetUUids) {

        log.info("Creating / updating a JIT user for nameId {}", authResponse.getNameId());
        // A missing or blank "userName" attribute falls back to the nameId.
        String userName = authResponse.getUserAttributes().get("userName");

        if (isBlank(userName)) {
            // as a fallback always take nameId as username
            userName = authResponse.getNameId();
        }

        return CompletableFuture.completedFuture(
            new UserContext.Builder()
                .withUsername(getUsernameWithoutDomain(userName))
                .withDomain(getDomainForUser(userName, candidateUserDomains, fetchedUserContext, authResponse))
                .withIsJustInTimeUser(true)
                .withJitAdminRuleSetIds(jitAdminRoleSetUUids)
                .withUserAttributes(authResponse.getUserAttributes())
                .withGroupMembershipEnabled(jitSettings.isGroupMembershipEnabled())
                .withGroupMembership(authResponse.getGroupMembership())
                .withJitDynamicUserAttrsEnabled(jitSettings.isDynamicUserAttrsEnabled())
                .withUserUuid(fetchedUserContext.flatMap(UserContext::getUserUuid))
                .withGroupUuids(fetchedUserContext.map(UserContext::getGroupUuids).flatMap(x -> x))
                .withRole(fetchedUserContext.map(UserContext::getUserRole).orElse(UserContext.DEFAULT_ROLE))
                .build());
    }

    private <T> T convertAndThrow(Throwable failure) {
        Throwable cleansedException = cleanseTop(failure);
        log.error("Unexpected exception", cleansedException);
        throw new UnexpectedRuntimeException(cleansedException);
    }

    /**
     * Sources are tried in order: the single candidate domain, then an "@" suffix of the nameId,
     * then of the userName, then the "domain" attribute, then the fetched user's domain. Null
     * means the JIT user gets no domain.
     */
    private String getDomainForUser(
        final String userName,
        final Set<String> candidateUserDomains,
        final Optional<UserContext> fetchedUserContext,
        final SuccessAuthContext successAuthContext) {
        // Since various IDPs return various formats of user name and nameId, we should attempt to resolve the domain from
        // multiple places, including email format, candidate/external domain, if available.
        if (CollectionUtils.isEmpty(candidateUserDomains)) {
            return null;
        }
        final String singleDomain = getSingleDomain(candidateUserDomains, userName);
        if(StringUtils.isNotBlank(singleDomain)) {
            return singleDomain;
        }

        final String nameIdDomain = extractDomainFromString(successAuthContext.getNameId(), candidateUserDomains, "nameId");
        if(StringUtils.isNotBlank(nameIdDomain)) {
            return nameIdDomain;
        }

        final String usernameDomain = extractDomainFromString(userName, candidateUserDomains, "userName");
        if(StringUtils.isNotBlank(usernameDomain)) {
            return usernameDomain;
        }

        final String userAttrDomain = getDomainFromUserAttributes(userName, successAuthContext.getUserAttributes());
        if(StringUtils.isNotBlank(userAttrDomain)) {
            return userAttrDomain;
        }

        final String fetchedDomain = getDomainFromUserContext(fetchedUserContext, candidateUserDomains);
        // Unlike the earlier checks this only rejects empty strings, but a stored domain is also
        // required to be a candidate.
        if (StringUtils.isNotEmpty(fetchedDomain)) {
            return fetchedDomain;
        }
        log.debug("Could not resolve domain for user: {}", userName);
        return null;
    }

    private String getSingleDomain(final Set<String> candidateUserDomains, final String userName) {
        // use currently logged in organization/hostname domain if available
        if (candidateUserDomains.size() == 1) {
            final String singleDomain = candidateUserDomains.iterator().next();
            log.debug("Domain resolved from single domain: {}", singleDomain);
            // Only the text after the last "@" is compared, case-insensitively.
            if (userName.contains("@")) {
                final String extractedDomain = StringUtils.substringAfterLast(userName, "@");
                if (!extractedDomain.equalsIgnoreCase(singleDomain)) {
                    // if username contains domain, then do not assume it could be the candidate domain
                    return null;
                }

            }
            return singleDomain;
        }
        return null;
    }

    /**
     * The "domain" attribute is returned without checking it against the candidate domains. If the
     * username carries an "@" suffix, the attribute must equal it ignoring case; a missing
     * attribute then yields null.
     */
    private String getDomainFromUserAttributes(final String userName, final Map<String, String> userAttributes) {
        final String userAttrDomain = userAttributes.get("domain");
        log.debug("Domain resolved from user attributes: {}", userAttrDomain);
        if (userName.contains("@")) {
            final String extractedDomain = StringUtils.substringAfterLast(userName, "@");
            if (!extractedDomain.equalsIgnoreCase(userAttrDomain)) {
                // if username contains domain, then do not assume it could be the candidate domain
                return null;
            }
        }
        return userAttrDomain;
    }

    private String extractDomainFromString(final String value, final Set<String> candidateUserDomains, final String sourceType) {
        // extract potential domain from email-format source string and check if is a valid candidate domain to input in context
        if(!StringUtils.isEmpty(value) && value.contains("@")) {
            final String extractedDomain = StringUtils.substringAfterLast(value, "@");
            if (StringUtils.isNotEmpty(extractedDomain) && containsIgnoreCases(candidateUserDomains, extractedDomain)) {
                log.debug("Domain resolved from {}: {}", sourceType, extractedDomain);
                // convert email domain name of the user to the external domain in the organization's directory
                return candidateUserDomains.stream().filter(d -> d.equalsIgnoreCase(extractedDomain)).findFirst().orElse(null);
            }
        }
        return null;
    }

    /**
     * Only a domain that is also a candidate is accepted, so a stored domain outside the current
     * candidates is ignored.
     */
    private String getDomainFromUserContext(final Optional<UserContext> fetchedUserContext, final Set<String> candidateDomains) {
        // try to resolve domain from internal search result
        if (fetchedUserContext.isEmpty()) {
            return null;
        }
        final Optional<String> userDomain = fetchedUserContext.get().getDomain();
        if (userDomain.isEmpty()) {
            return null;
        }
        String fetchedDomain = userDomain.get();
        if (containsIgnoreCases(candidateDomains, fetchedDomain)) {
            log.debug("Domain resolved from fetched user context: {}", fetchedDomain);
            return fetchedDomain;
        }
        return null;
    }

    /**
     * Return username without domain in case it ends with "@{domain}".
     *
     * @param username raw username
     * @return user without "@" if present.
     */
    private String getUsernameWithoutDomain(String username) {
        boolean notCloudDeployment = !"CLOUD_CSP".equalsIgnoreCase(System.getenv("BROKER_ENV"));
        if (notCloudDeployment && username.contains("@")) {
            return StringUtils.substringBeforeLast(username, "@");
        } else {
            return username;
        }
    }
}
