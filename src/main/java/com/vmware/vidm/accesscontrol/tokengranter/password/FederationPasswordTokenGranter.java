/*
 * Authenticates an OAuth2 password grant by sending the username and password to a per-tenant OIDC
 * federation login, then mapping the result to exactly one local SCIM user. processPasswordGrant
 * chains the steps asynchronously: the login call, validate to turn a non-success status into a
 * grant error, buildUserAuthnContext to find the user and build token claims, and finally the
 * inherited buildOAuth2AuthenticationContext. Along the way the resolved user identifier may get
 * its domain overwritten from the federation claims. The user's last login time is also updated,
 * and any failure there is only logged, so it never blocks the grant.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.RequestUserIdentifierService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.BadRequestException;
import com.vmware.vidm.accesscontrol.exceptions.OidcProcessingFailureException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AccessDeniedException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.OAuth2UserAuthenticationContext;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.operations.UserPasswordAuthenticationOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUsers;
import com.vmware.vidm.accesscontrol.token.TokenClaims;
import com.vmware.vidm.accesscontrol.useridentifier.ResolvedUserIdentifier;
import com.vmware.vidm.accesscontrol.util.OAuth2Util;
import com.vmware.vidm.accesscontrol.util.TokenUtil;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.OidcPasswordGrantOperations;
import com.vmware.vidm.federation.internal.AbstractInternalClaimsResponse;
import com.vmware.vidm.federation.internal.OidcPasswordGrantRequestMedia;
import com.vmware.vidm.federation.internal.OidcPasswordGrantResponseMedia;
import com.vmware.vidm.usergroup.datastore.UserDataService;
import com.vmware.vidm.usergroup.model.exceptions.user.UserNotFoundException;

import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class FederationPasswordTokenGranter extends AbstractPasswordTokenGranter {
    private static final Logger log = LoggerFactory.getLogger(FederationPasswordTokenGranter.class);
    public static final UserPasswordAuthenticationOperations USER_PASSWORD_AUTHENTICATION_OPERATIONS = null;
    /**
     * Federation client; forTenant selects the tenant before each login call.
     */
    private OidcPasswordGrantOperations oidcPasswordGrantOperations;
    private ScimOperations scimOperations;
    private UserDataService userDataService;

    /**
     * The executor is handed to the superclass; the async stages below run on the inherited
     * executor field.
     */
    @Autowired
    public FederationPasswordTokenGranter(
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            TokenService tokenService, OAuth2ClientService oauth2ClientService,
            ServiceConfigProperties serviceConfigProperties, OidcPasswordGrantOperations oidcPasswordGrantOperations,
            EffectiveRulesService effectiveRulesService, EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
            ScimOperations scimOperations, RequestUserIdentifierService requestUserIdentifierService,
            final ExternalTokenService externalTokenService,
            final UserDataService userDataService) {
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties, effectiveRulesService,
                effectiveRulesInTokenMapper, USER_PASSWORD_AUTHENTICATION_OPERATIONS, requestUserIdentifierService, externalTokenService);
        this.oidcPasswordGrantOperations = oidcPasswordGrantOperations;
        this.scimOperations = scimOperations;
        this.userDataService = userDataService;
    }

    @Override
    protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // Evaluates against the scope the client asked for in the token request, taken from the
        // context's scope data.
        return evaluateScope(oauth2AuthenticationContext, oauth2AuthenticationContext.getOAuth2ScopeContext().getTokenRequestScope());
    }

    /**
     * Runs on the executor and passes a successful response through unchanged. CONFIG_ERROR
     * becomes an invalid-grant-type error, PROCESSING_FAILURE becomes an OIDC processing failure,
     * and every other non-success status is reported as failed user authentication.
     */
    private CompletableFuture<OidcPasswordGrantResponseMedia> validate(OidcPasswordGrantResponseMedia claimsResponseMedia) {
        return CompletableFuture.supplyAsync(() -> {
            if (claimsResponseMedia.getStatus() != AbstractInternalClaimsResponse.Status.SUCCESS) {
                log.error(String.format("FAILURE: Call to Federation failed with status %s and message %s",
                        claimsResponseMedia.getStatus().toString(), claimsResponseMedia.getFailureMessage()));
                if (claimsResponseMedia.getStatus() == AbstractInternalClaimsResponse.Status.CONFIG_ERROR) {
                    throw InvalidGrantException.forInvalidGrantType();
                } else if (claimsResponseMedia.getStatus() == AbstractInternalClaimsResponse.Status.PROCESSING_FAILURE) {
                    throw OidcProcessingFailureException.oidcProcessingFailure();
                }

                throw InvalidGrantException.forFailedUserAuth();
            }

            return claimsResponseMedia;
        }, this.executor);
    }

    /**
     * Mutates the caller's resolvedUserIdentifier before the SCIM lookup, so the lookup and later
     * log lines see the federation-supplied domain.
     */
    protected CompletableFuture<OAuth2UserAuthenticationContext> buildUserAuthnContext(Map<String, Object> claims,
                                                                                       TokenRequest tokenRequest,
                                                                                       ResolvedUserIdentifier resolvedUserIdentifier) {
        if (claims.containsKey("uPNSuffixMainDomain")) {
            String domain = (String) claims.get("uPNSuffixMainDomain");
            // Null or empty domain claims are ignored, keeping the domain already resolved from
            // the request.
            if (!Strings.isEmpty(domain)) {
                resolvedUserIdentifier.setDomain(domain);
            }
        }

        return getScimUserInfo(tokenRequest, resolvedUserIdentifier)
                .thenApplyAsync(scimUsers -> {
                    Map<String, Object> tokenContext = new HashMap<>();
                    // The raw federation claims are kept under "ptc" so later token building can
                    // read them alongside the "pec" user claims added below.
                    tokenContext.put("ptc", claims);

                    List<ScimUser> filteredUsers = filterOutUsersWithInternalDomain(scimUsers);

                    // Exactly one match is required after internal-domain users are removed. For
                    // example, two accounts sharing a username in different domains give size 2,
                    // and the grant is denied.
                    if (filteredUsers.size() != 1) {
                        log.warn("None or more than one user found for federation password grand request for {}, tenantId {} and users count {}",
                                resolvedUserIdentifier, tokenRequest.getTenantId(), filteredUsers.size());
                        throw new AccessDeniedException();
                    }

                    ScimUser scimUser;
                    // Only a Boolean TRUE counts here; a missing claim or the string "true" falls
                    // through to the active check.
                    if (claims.containsKey("isEmbeddedIdp") &&
                            Boolean.TRUE.equals(claims.get("isEmbeddedIdp"))) {
                        scimUser = filteredUsers.iterator().next();
                    } else {
                        // With the list already proven to hold one user, this either keeps that
                        // user or denies access when its active flag is explicitly false.
                        scimUser = filteredUsers.stream()
                                .filter(this::checkIfUserIsActive)
                                .findFirst()
                                .orElseThrow(() -> {
                                    log.warn("Disabled user found for federation password grand request for {}, tenantId {}",
                                            resolvedUserIdentifier, tokenRequest.getTenantId());
                                    return new AccessDeniedException();
                                });
                    }

                    String id = scimUser.getId().toString();
                    // Builds the principal as username, '@', then the upper-cased tenant id;
                    // username "jdoe" in tenant "acme" gives "jdoe@ACME".
                    String principle = scimUser.getUserName() + PasswordTokenGranterConstants.USERNAME_DOMAIN_DELIMITER + tokenRequest.getTenantId().toUpperCase();
                    // Takes the first listed email, or null when the user has no email list or it
                    // is empty.
                    String email = Optional.ofNullable(scimUser.getEmails())
                            .flatMap(emails -> emails.stream()
                                    .findFirst()
                                    .map(ScimUser.ScimEmail::getEmail))
                            .orElse(null);

                    String userScope = getUserScope(scimUser);

                    TokenClaims tokenClaims = new TokenClaims()
                            .withSubject(id)
                            .withAuthTime(System.currentTimeMillis() / 1000)
                            .withEmail(TokenUtil.getValidatedEmailValue(email))
                            .withScope(userScope)
                            .withPrinciple(principle)
                            .withDomain(scimUser.getWorkspaceExtensions() == null ? null : scimUser.getWorkspaceExtensions().getDomain())
                            .withPrincipleType(PasswordTokenGranterConstants.PRINCIPLE_TYPE_USER);

                    OAuth2UserAuthenticationContext oAuth2UserAuthenticationContext = new OAuth2UserAuthenticationContext();
                    oAuth2UserAuthenticationContext.withTokenClaims(tokenClaims);
                    oAuth2UserAuthenticationContext.setScimUser(scimUser);

                    Map<String, Object> idTokenClaims = OAuth2Util.generateIDTokenUserClaims(scimUser);
                    tokenContext.put("pec", idTokenClaims);
                    oAuth2UserAuthenticationContext.setTokenContext(tokenContext);

                    return oAuth2UserAuthenticationContext;
                }, executor)
                .thenCompose( oAuth2UserAuthenticationContext ->
                    updateUserLoginTime(tokenRequest.getTenantId(), oAuth2UserAuthenticationContext.getScimUser())
                        .thenApply(unused -> oAuth2UserAuthenticationContext));
    }

    // user.active can be omitted while creating a user in scim.
    // Treat a user as disabled only when user.active is explicitly set to false.
    private boolean checkIfUserIsActive(ScimUser scimUser) {
        if (scimUser.isActive() == null) {
            return true;
        }
        return Boolean.TRUE.equals(scimUser.isActive());
    }

    /**
     * Reads the user record, stamps the current UTC wall-clock time as last login, and saves it.
     * Lookup misses, update errors and executor failures are all logged and converted to a null
     * result.
     */
    private CompletableFuture<Void> updateUserLoginTime(String tenantId, ScimUser scimUser) {
        return userDataService.get(tenantId, scimUser.getId())
                .thenComposeAsync(user -> {
                    // Throwing inside the compose stage fails the future, which the exceptionally
                    // handler below catches; user.get() is reached only when the user exists.
                    user.orElseThrow(() -> UserNotFoundException.withUserId(scimUser.getId()));
                    user.get().setLastLoginTime(Timestamp.valueOf(LocalDateTime.now(ZoneOffset.UTC)));
                    return userDataService.update(user.get());
                }, executor)
                .exceptionally(ex -> {
                    final Throwable throwable = ExceptionUtils.cleanse(ex);
                    log.error("Encountered an error updating lastLoginTime on user {}", scimUser.getUserName(), throwable);
                    return null;
                })
                .thenApply(ignore -> null);
    }

    @Override
    public CompletableFuture<OAuth2AuthenticationContext> processPasswordGrant(OAuth2Client oAuth2Client,
                                                                               TokenRequest tokenRequest,
                                                                               ResolvedUserIdentifier resolvedUserIdentifier) {
        // The federation login receives the username with domain, not the raw request username;
        // the raw one is used only in the error log.
        return this.oidcPasswordGrantOperations.forTenant(tokenRequest.getTenantId())
             .login(new OidcPasswordGrantRequestMedia(resolvedUserIdentifier.getUsernameWithDomain(), tokenRequest.getPassword()))
                .exceptionally(ex -> {
                    final Throwable throwable = ExceptionUtils.cleanse(ex);
                    log.error("Error while validating user password for user {}.", tokenRequest.getUsername(), throwable);
                    // A bad request from federation means the credentials were rejected, so it
                    // maps to failed user authentication. Any other error is treated as a
                    // communication failure with the federation service.
                    if (throwable instanceof BadRequestException) {
                        throw InvalidGrantException.forFailedUserAuth();
                    }
                    else {
                        throw new ServiceCommunicationException(throwable);
                    }
                })
                .thenComposeAsync(this::validate, executor)
                .thenComposeAsync(claimsMedia -> buildUserAuthnContext(claimsMedia.getClaims(), tokenRequest,
                        resolvedUserIdentifier), executor)
                .thenApplyAsync(oAuth2UserAuthenticationContext -> buildOAuth2AuthenticationContext(oAuth2Client,
                        tokenRequest, oAuth2UserAuthenticationContext), executor);
    }

    /**
     * Fetches the tenant's SCIM attribute list first, since the user query needs it. It then looks
     * the user up by username with domain, using the current domain.
     */
    private CompletableFuture<ScimUsers> getScimUserInfo(TokenRequest tokenRequest,
                                                         ResolvedUserIdentifier resolvedUserIdentifier) {
        return scimOperations.getScimUserAttributes(tokenRequest.getTenantId())
                .thenComposeAsync(attributes -> {
                    String username = resolvedUserIdentifier.getUsernameWithDomain();
                    String domain = resolvedUserIdentifier.getDomain();
                    return scimOperations.getScimUserInfo(tokenRequest.getTenantId(), username, domain, attributes)
                            .thenComposeAsync(scimUsers -> {
                                // On no results, retries once with everything before the last '@';
                                // "a@b@c" is retried as "a@b". The retry's result is returned even
                                // if it is also empty.
                                if(scimUsers.getTotalResults() <= 0 && username.contains("@")) {
                                    String usernameWithoutDomain = StringUtils.substringBeforeLast(username, "@");
                                    return scimOperations.getScimUserInfo(tokenRequest.getTenantId(), usernameWithoutDomain, domain, attributes);
                                }
                                return CompletableFuture.completedFuture(scimUsers);
                            }, executor);
                },  executor);
    }
}
