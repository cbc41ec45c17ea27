/*
 * Shared base for password-grant token granters. It checks that a username and password are
 * present, resolves the request's user identifier, and hands the grant itself to the subclass's
 * processPasswordGrant. Its helpers check the password against the remote password service,
 * retrying on communication errors, and map failures to OAuth2 errors. Other helpers build the
 * user's token claims, add the admin scope and fetch token rules only for users with the
 * Administrator role, and assemble the full authentication context including its scope context.
 * filterOutUsersWithInternalDomain drops users whose domain is one of the internal domains.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

import com.google.common.collect.Lists;
import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.RequestUserIdentifierService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.BadRequestException;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.GrantType;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2ClientAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2RequestContext;
import com.vmware.vidm.accesscontrol.model.OAuth2ScopeContext;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.Scope;
import com.vmware.vidm.accesscontrol.model.SubjectType;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.model.TokenRules;
import com.vmware.vidm.accesscontrol.operations.UserPasswordAuthenticationOperations;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserPasswordValidationRequest;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserPasswordValidationResponse;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUsers;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.tokengranter.AbstractTokenGranter;
import com.vmware.vidm.accesscontrol.useridentifier.ResolvedUserIdentifier;
import com.vmware.vidm.accesscontrol.util.ConstantBackOffStrategy;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public abstract class AbstractPasswordTokenGranter extends AbstractTokenGranter {
    private static final Logger log = LoggerFactory.getLogger(AbstractPasswordTokenGranter.class);

    /**
     * Number of retries for password validation calls, passed to retryFuture; it defaults to 1
     * when the property is unset.
     */
    @Value("${saas.call.retry.count:1}")
    protected int maxRetries;

    private UserPasswordAuthenticationOperations userPasswordAuthenticationOperations;

    protected RequestUserIdentifierService requestUserIdentifierService;

    public AbstractPasswordTokenGranter(ContextPassingExecutor executor,
                                        final TokenService tokenService,
                                        final OAuth2ClientService oauth2ClientService,
                                        final ServiceConfigProperties serviceConfigProperties,
                                        final EffectiveRulesService effectiveRulesService,
                                        final EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
                                        final UserPasswordAuthenticationOperations userPasswordAuthenticationOperations,
                                        final RequestUserIdentifierService requestUserIdentifierService,
                                        final ExternalTokenService externalTokenService) {
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties, effectiveRulesService, effectiveRulesInTokenMapper, externalTokenService);
        this.userPasswordAuthenticationOperations = userPasswordAuthenticationOperations;
        this.requestUserIdentifierService = requestUserIdentifierService;
    }

    @Override
    public CompletableFuture<OAuth2AuthenticationContext> getOAuth2Authorization(OAuth2Client oAuth2Client, TokenRequest tokenRequest) {
        // The identifier is resolved synchronously, so an exception thrown here reaches the caller
        // directly instead of completing the returned future.
        ResolvedUserIdentifier resolvedUserIdentifier = requestUserIdentifierService.resolveRequestIdentifier(tokenRequest, oAuth2Client);
        return processPasswordGrant(oAuth2Client, tokenRequest, resolvedUserIdentifier);
    }

    public abstract CompletableFuture<OAuth2AuthenticationContext> processPasswordGrant(OAuth2Client oAuth2Client, TokenRequest tokenRequest, ResolvedUserIdentifier resolvedUserIdentifier);

    @Override
    public CompletableFuture<OAuth2Client> validate(TokenRequest tokenRequest) {
        return super.validate(tokenRequest)
            .thenApply(oAuth2Client -> {
                // This check runs only after the base validation has produced a client. Blank
                // covers null, empty and whitespace-only values, and the exception thrown inside
                // thenApply completes the future exceptionally.
                if (StringUtils.isBlank(tokenRequest.getPassword()) || StringUtils.isBlank(tokenRequest.getUsername())) {
                    log.warn("Username and Password is mandatory for password grant flow.");
                    throw new InvalidRequestException("username.or.password.missing");
                }
                return oAuth2Client;
            });
    }

    /**
     * Calls the three-argument overload with the inbound connector off, then also requires both
     * the user id and the user UUID to be present.
     */
    protected CompletableFuture<UserPasswordValidationResponse> validateUserPasswordUsingSAAS(final TokenRequest tokenRequest,
                                                                                              final ResolvedUserIdentifier resolvedUserIdentifier) {
        return validateUserPasswordUsingSAAS(tokenRequest, resolvedUserIdentifier, false)
            .thenApplyAsync(userPasswordValidationResponse -> {
                // A response marked authenticated still fails the grant if either id is missing.
                if (userPasswordValidationResponse.getUserId() == null ||
                    userPasswordValidationResponse.getUserUuid() == null) {
                    log.error("User ID missing, Cannot process request for user {} in domain {}", resolvedUserIdentifier.getUsername(), resolvedUserIdentifier.getDomain());
                    throw InvalidGrantException.forFailedUserAuth();
                }
                return userPasswordValidationResponse;
            }, executor);
    }

    protected CompletableFuture<UserPasswordValidationResponse> validateUserPasswordUsingSAAS(final TokenRequest tokenRequest,
                                                                                              final ResolvedUserIdentifier resolvedUserIdentifier,
                                                                                              final boolean useInboundConnector) {
        return validateUserPasswordWithRetry(tokenRequest, resolvedUserIdentifier, useInboundConnector)
            .exceptionally(ex -> {
                Throwable throwable = ExceptionUtils.cleanse(ex);
                log.error("Error while validating user password for user {}.", resolvedUserIdentifier.getUsername(), throwable);
                if (throwable instanceof BadRequestException) {
                    throw InvalidGrantException.forFailedUserAuth();
                } else if (throwable instanceof DependentServiceNotAvailableException) {
                    throw (DependentServiceNotAvailableException) throwable;
                }
                throw new ServiceCommunicationException(throwable);
            })
            .thenApplyAsync(userPasswordValidationResponse -> {
                // A call that succeeds but reports isAuthenticated false is also an invalid grant;
                // the failure message key is only logged.
                if (!userPasswordValidationResponse.isAuthenticated()) {
                    log.error("Error while validating password for user {} in domain {}: error msg: {}", resolvedUserIdentifier.getUsername(), resolvedUserIdentifier.getDomain(), userPasswordValidationResponse.getFailureMessageKey());
                    throw InvalidGrantException.forFailedUserAuth();
                }
                return userPasswordValidationResponse;
            }, executor);
    }

    private CompletableFuture<UserPasswordValidationResponse> validateUserPasswordWithRetry(final TokenRequest tokenRequest,
                                                                                            final ResolvedUserIdentifier resolvedUserIdentifier,
                                                                                            final boolean useInboundConnector) {

        // The request takes username and domain from the resolved identifier but the password and
        // IP from the raw token request. Retries are bounded by maxRetries and spaced by a
        // ConstantBackOffStrategy.
        return RetryCompletableFuture.retryFuture(() ->
                userPasswordAuthenticationOperations.authenticateUser(tokenRequest.getTenantId(),
                    new UserPasswordValidationRequest(resolvedUserIdentifier.getUsername(),
                        resolvedUserIdentifier.getDomain(),
                        tokenRequest.getPassword(),
                        tokenRequest.getRequestIp()), useInboundConnector),
            maxRetries,
            new ConstantBackOffStrategy(),
            (response, throwable) -> {
                // A retry is requested only when the cleansed failure is a
                // ServiceCommunicationException. Any other error, such as a bad request, goes
                // straight to the handler in validateUserPasswordUsingSAAS.
                Throwable ex = ExceptionUtils.cleanse(throwable);
                if (ex instanceof ServiceCommunicationException) {
                    log.debug("SAAS Password Validation Endpoint Not reachable. Retrying the request ");
                    return true;
                }
                return false;
            }, executor);
    }

    protected CompletableFuture<OAuth2UserAuthenticationContext> buildUserAuthnContext(ScimUser fetchedUser, TokenRequest tokenRequest, Integer userId) {
        // Token rules are fetched only for administrators. For everyone else, null rules flow on
        // into the claims.
        return CompletableFuture.supplyAsync(() -> isUserAdmin(fetchedUser), executor)
            .thenComposeAsync(isUserAdmin -> {
                if (Boolean.TRUE.equals(isUserAdmin)) {
                    return fetchTokenRules(tokenRequest, fetchedUser.getId(), SubjectType.user);
                }
                return CompletableFuture.completedFuture(null);
            }, executor)
            .thenApply(tokenRules -> createOAuth2UserAuthenticationContext(tokenRequest, fetchedUser, tokenRules, userId));
    }

    private OAuth2UserAuthenticationContext createOAuth2UserAuthenticationContext(TokenRequest tokenRequest, ScimUser scimUser,
                                                                                  TokenRules tokenRules, Integer userId) {
        final String userScope = getUserScope(scimUser);
        // Only the first listed email is used, and a null or empty list gives null before
        // TokenUtil validates it.
        final String email = (scimUser.getEmails() != null && !scimUser.getEmails().isEmpty()) ? scimUser.getEmails().get(0).getEmail() : null;
        // Workspace extensions must be non-null here. The principle joins the user name and tenant
        // with "@", so "jdoe" in tenant "acme" gives "jdoe@acme".
        TokenClaims tokenClaims = new TokenClaims()
            .withSubject(scimUser.getId().toString())
            .withEmail(TokenUtil.getValidatedEmailValue(email))
            .withDomain(scimUser.getWorkspaceExtensions().getDomain())
            .withUserId(String.valueOf(userId))
            .withScope(userScope)
            .withPrinciple(scimUser.getUserName() + "@" + tokenRequest.getTenantId())
            .withPrincipleType("USER")
            .withRules(tokenRules);
        return new OAuth2UserAuthenticationContext().withTokenClaims(tokenClaims);
    }

    protected String getUserScope(ScimUser scimUser) {
        // The scope string is the default scopes joined by single spaces, with Scope.ADMIN
        // appended for administrators. For example, defaults "a" and "b" for an admin give "a b"
        // followed by the admin scope.
        List<String> scopes = Lists.newArrayList();
        scopes.addAll(PasswordTokenGranterConstants.DEFAULT_SCOPES);
        if (isUserAdmin(scimUser)) {
            scopes.add(Scope.ADMIN.toString());
        }
        return String.join(" ", scopes);
    }

    /**
     * Requires an exact, case-sensitive match on "Administrator", and a null roles list counts as
     * not admin.
     */
    private boolean isUserAdmin(ScimUser scimUser) {
        //For now only check Administrator role
        return scimUser.getRoles() != null &&
                scimUser.getRoles().stream()
                .anyMatch(role -> role.getRole().equals("Administrator"));
    }

    /**
     * The client context carries only the client id and scopes, and the request context carries
     * only the skip-add-token flag.
     */
    protected OAuth2AuthenticationContext buildOAuth2AuthenticationContext(OAuth2Client oAuth2Client,
                                                                           TokenRequest tokenRequest,
                                                                           OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext) {
        OAuth2ClientAuthenticationContext oAuth2ClientAuthenticationContext = new OAuth2ClientAuthenticationContext()
            .withClientId(oAuth2Client.getClientId())
            .withScopes(oAuth2Client.scopes());

        return new OAuth2AuthenticationContext()
            .withOAuth2ClientAuthenticationContext(oAuth2ClientAuthenticationContext)
            .withOAuth2UserAuthenticationContext(oAuth2UserAuthenticationContext)
            .withOAuth2RequestContext(new OAuth2RequestContext().withSkipAddToken(tokenRequest.isSkipAddToken()))
            .withOAuth2ScopeContext(getoAuth2ScopeContext(oAuth2Client, tokenRequest, oAuth2UserAuthenticationContext));
    }

    private OAuth2ScopeContext getoAuth2ScopeContext(OAuth2Client oAuth2Client, TokenRequest tokenRequest, OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext) {
        // The grant type is fixed to PASSWORD. The user scope is recovered by splitting the
        // space-joined claim scope, so it depends on the format produced by getUserScope.
        return new OAuth2ScopeContext()
            .withGrantType(GrantType.PASSWORD)
            .withTokenRequestScope(tokenRequest.getScope())
            .withClientScope(oAuth2Client.scopes())
            .withUserScope(splitScopes(oAuth2UserAuthenticationContext.getUserTokenClaims().getScope()));
    }

    /**
     * The domain check ignores case. Users without workspace extensions have a null domain, which
     * equalsIgnoreCase never matches, so they are kept. The returned list comes from Stream.toList
     * and cannot be modified.
     */
    protected List<ScimUser> filterOutUsersWithInternalDomain(ScimUsers scimUsers) {
        return scimUsers.getUsers().stream()
                .filter(user -> {
                    String domain = user.getWorkspaceExtensions() == null ? null : user.getWorkspaceExtensions().getDomain();
                    return PasswordTokenGranterConstants.INTERNAL_DOMAINS.stream().noneMatch(internalDomain -> internalDomain.equalsIgnoreCase(domain));
                })
                .toList();
    }
}
