/*
 * Grants OAuth2 password tokens by finding exactly one user through the SCIM operations, checking
 * the password with the authcontrol internal login, and then building the user and OAuth2
 * authentication contexts with methods inherited from AbstractPasswordTokenGranter.
 * processPasswordGrant runs these steps as chained asynchronous stages on the shared executor, so
 * a stage runs only after the one before it completes normally. Unknown, ambiguous or wrongly
 * authenticated users become InvalidGrantException, while transport or server failures become
 * service exceptions. Spring registers the bean only when accesscontrol.passwordgrant.source is
 * authcontrol.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.RequestUserIdentifierService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.DependentServiceNotAvailableException;
import com.vmware.vidm.accesscontrol.exceptions.ScimInvalidRequest;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidGrantException;
import com.vmware.vidm.accesscontrol.mapper.EffectiveRulesInTokenMapper;
import com.vmware.vidm.accesscontrol.model.OAuth2AuthenticationContext;
import com.vmware.vidm.accesscontrol.model.OAuth2Client;
import com.vmware.vidm.accesscontrol.model.TokenRequest;
import com.vmware.vidm.accesscontrol.operations.UserPasswordAuthenticationOperations;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.UserPasswordValidationResponse;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUsers;
import com.vmware.vidm.accesscontrol.useridentifier.ResolvedUserIdentifier;
import com.vmware.vidm.accesscontrol.util.ConstantBackOffStrategy;
import com.vmware.vidm.authcontrol.AuthenticateOperations;
import com.vmware.vidm.authcontrol.InternalAuthenticationRequestMedia;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScBadRequestException;
import com.vmware.vidm.common.http.client.exception.ScInternalServerErrorException;
import com.vmware.vidm.federation.internal.InternalAuthenticationRequest;
import com.vmware.vidm.federation.internal.InternalAuthenticationResponse;

import jakarta.annotation.Nullable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

/**
 * Performs the password grant by fetching the user from the user and group service (SCIM endpoints) and
 * validating the password through the internal authcontrol authentication API. When that API reports a
 * configuration error for an EAS password auth type, the SAAS inbound connector is used instead.
 */

@Service
@ConditionalOnProperty(name = "accesscontrol.passwordgrant.source", havingValue = "authcontrol")
public class AuthControlIntegratedPasswordTokenGranter extends AbstractPasswordTokenGranter {

    private static final Logger log = LoggerFactory.getLogger(AuthControlIntegratedPasswordTokenGranter.class);

    /**
     * Map keys under which getInternalAuthenticationRequest places the submitted username and
     * password in the request's user attributes.
     */
    public static final String INTERNAL_AUTHENTICATION_REQUEST_PASSWORD_KEY = "password";
    public static final String INTERNAL_AUTHENTICATION_REQUEST_USERNAME_KEY = "username";

    /**
     * Passed as the last argument of the inherited validateUserPasswordUsingSAAS call on the
     * fallback path.
     */
    private static final boolean USE_INBOUND_CONNECTOR = true;

    private ScimOperations scimOperations;

    private AuthenticateOperations authenticateOperations;

    @Autowired
    public AuthControlIntegratedPasswordTokenGranter(
            @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
            TokenService tokenService, OAuth2ClientService oauth2ClientService,
            ServiceConfigProperties serviceConfigProperties,
            ScimOperations scimOperations, AuthenticateOperations authenticateOperations,
            UserPasswordAuthenticationOperations userPasswordAuthenticationOperations,
            EffectiveRulesService effectiveRulesService, EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
            RequestUserIdentifierService requestUserIdentifierService,
            final ExternalTokenService externalTokenService
            ) {
        // The executor and the other shared services go to the base class, which this class uses
        // through the inherited executor and maxRetries fields.
        super(executor, tokenService, oauth2ClientService, serviceConfigProperties, effectiveRulesService,
                effectiveRulesInTokenMapper, userPasswordAuthenticationOperations, requestUserIdentifierService,
                externalTokenService);
        this.scimOperations = scimOperations;
        this.authenticateOperations = authenticateOperations;
    }

    @Override
    protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // Checks the client against the scope named in the incoming token request.
        return evaluateScope(oauth2AuthenticationContext,
                oauth2AuthenticationContext.getOAuth2ScopeContext().getTokenRequestScope());
    }

    /**
     * Uses internal Authcontrol api to perform user authentication.
     */
    @Override
    public CompletableFuture<OAuth2AuthenticationContext> processPasswordGrant(
            OAuth2Client oAuth2Client, TokenRequest tokenRequest, ResolvedUserIdentifier resolvedUserIdentifier) {
        // The ScimUser returned by validatePassword is the same object fetchUser produced, so
        // getUserRowId is parsed only after the password has been accepted. A missing row id then
        // still fails the grant as InvalidGrantException.
        return fetchUser(tokenRequest.getTenantId(), resolvedUserIdentifier.getUsername(),
                resolvedUserIdentifier.getDomain())
                .thenComposeAsync(scimUser -> this.validatePassword(scimUser, tokenRequest, resolvedUserIdentifier), executor)
                .thenComposeAsync(scimUser -> this.buildUserAuthnContext(scimUser, tokenRequest, getUserRowId(scimUser)), executor)
                .thenApplyAsync(oAuth2UserAuthenticationContext -> this.buildOAuth2AuthenticationContext(oAuth2Client,
                        tokenRequest, oAuth2UserAuthenticationContext), executor);
    }

    /**
     *  Invokes user/group  endpoint to fetch user details.
     */
    private CompletableFuture<ScimUser> fetchUser(String tenantId, String userName, @Nullable String domain) {
        // The user attribute list is fetched first, and the user query then asks for those
        // attributes together with the custom schema extension.
        return scimOperations.getScimUserAttributes(tenantId).thenComposeAsync(attributes ->
                fetchScimUsersWithRetry(tenantId, userName, domain, attributes, PasswordTokenGranterConstants.SCIM_CUSTOM_SCHEMA_EXTN),
                executor
        ).exceptionally(ex -> {
            // This handler sits before the filter and the count check, so an InvalidGrantException
            // thrown further down is not rewrapped as ServiceCommunicationException.
            Throwable throwable = ExceptionUtils.cleanse(ex);
            log.error("Error while fetching user {}.", userName, ex);
            // A rejected SCIM query is reported as bad credentials. Any other failure, including
            // one left after the retries run out, is a communication error.
            if(throwable instanceof ScimInvalidRequest){
                throw InvalidGrantException.forFailedUserAuth();
            }
            throw new ServiceCommunicationException(throwable);
        }).thenApply(this::filterOutUsersWithInternalDomain)
            .thenApplyAsync(filteredUsers -> {
                // Exactly one user must remain after internal-domain users are removed. For
                // example, zero or two matches both give the same InvalidGrantException as a wrong
                // password.
                if(filteredUsers.size() == 1){
                    return filteredUsers.get(0);
                }
                log.warn("Multiple users or No matching user found for tenant {} username {} domain {}, total : {}",
                        tenantId, userName, domain, filteredUsers.size());
                throw  InvalidGrantException.forFailedUserAuth();
            }, executor);
    }

    /**
     * Invokes the scim api with retries
     */
    private CompletableFuture<ScimUsers> fetchScimUsersWithRetry(final String tenantId, String userName,
            @Nullable String domain, List<String> attribute, List<String> scimCustomSchemaExtensions) {
        // Re-invokes getScimUserInfo up to maxRetries times with a constant back-off, as decided
        // by the predicate below.
        return RetryCompletableFuture.retryFuture(
                () -> scimOperations.getScimUserInfo(tenantId, userName, domain, attribute, scimCustomSchemaExtensions),
                maxRetries,
                new ConstantBackOffStrategy(),
                (response, throwable) -> {
                    Throwable ex = ExceptionUtils.cleanse(throwable);
                    // Only ServiceCommunicationException is retried. Anything else, such as
                    // ScimInvalidRequest, ends the retries at once and reaches the handler in
                    // fetchUser.
                    if (ex instanceof ServiceCommunicationException) {
                        log.debug("SAAS SCIM Endpoint Not reachable for user fetch. Retrying the request ");
                        return true;
                    } else {
                        return false;
                    }
                },
                executor
        );
    }

    /**
     * Invokes the internal authentication endpoint on authControl to validate user password.
     */
    private CompletableFuture<ScimUser> validatePassword(ScimUser scimUser, TokenRequest tokenRequest,
            ResolvedUserIdentifier resolvedUserIdentifier) {
        // The directory type is mapped to an auth type. Because this runs inside the
        // processPasswordGrant stage, an exception thrown by getDirectoryType fails that stage
        // rather than escaping to the caller.
        AuthType authType =
                PasswordTokenGranterConstants.directoryTypeAuthTypeMape.get(getDirectoryType(scimUser));
        log.debug("Auth type evaluated {}", authType);
        return authenticateOperations
                .forTenant(tokenRequest.getTenantId())
                .internalLogin(new InternalAuthenticationRequestMedia(
                        getInternalAuthenticationRequest(scimUser, tokenRequest, resolvedUserIdentifier, authType)))
                .exceptionally(ex -> {
                    // Only failures of the internal login call reach here, because the status
                    // checks come after this handler. A 400 is treated as bad credentials, a 500
                    // as an unavailable dependency, and anything else as a communication error.
                    Throwable throwable = ExceptionUtils.cleanse(ex);
                    log.error("Error while validating user password for user on authcontrol {}.", scimUser.getId(), throwable);
                    if(throwable instanceof ScBadRequestException){
                        throw InvalidGrantException.forFailedUserAuth();
                    } else if (throwable instanceof ScInternalServerErrorException){
                        throw new DependentServiceNotAvailableException(throwable);
                    }
                    throw new ServiceCommunicationException(throwable);
                })
                .thenComposeAsync(authenticationResponse -> {
                    InternalAuthenticationResponse.Status status =
                            authenticationResponse.getInternalAuthenticationResponse().getStatus();
                    if (status.equals(InternalAuthenticationResponse.Status.SUCCESS)) {
                        log.debug("Authentication successful");
                        // The null value, and any fallback response, is discarded by the final
                        // thenApply, which hands the original ScimUser to the next stage.
                        return CompletableFuture.completedFuture(null);
                    }
                    // The inbound connector is tried only for a CONFIGURATION_ERROR on the EAS
                    // auth type. For example, CONFIGURATION_ERROR with LOCAL_PASSWORD_AUTH_TYPE_ID
                    // falls through to InvalidGrantException.
                    if(needFallback(status, authType)) {
                        log.info("Performing fallback auth with inbound connector");
                        return validateUserPasswordWithInboundConnector(tokenRequest, resolvedUserIdentifier);
                    }
                    log.debug("Authentication attempt failed with status {}", status);
                    throw InvalidGrantException.forFailedUserAuth();
                }, executor)
                .thenApply(ignored -> scimUser);
    }

    private DirectoryType getDirectoryType(ScimUser scimUser) {
        String directoryTypeString = scimUser.getWorkspaceExtensions().getDirectoryType();
        // A blank or null type rejects the grant. A non-blank string must match an enum name
        // exactly, otherwise valueOf throws IllegalArgumentException.
        if(StringUtils.isNotBlank(directoryTypeString)){
            return DirectoryType.valueOf(directoryTypeString);
        }
        throw InvalidGrantException.forFailedUserAuth();
    }

    private InternalAuthenticationRequest getInternalAuthenticationRequest(ScimUser scimUser,
            TokenRequest tokenRequest, ResolvedUserIdentifier resolvedUserIdentifier, AuthType authType){
        Map<String, String> userInputs = new HashMap<>();
        userInputs.put(INTERNAL_AUTHENTICATION_REQUEST_USERNAME_KEY, resolvedUserIdentifier.getUsername());
        userInputs.put(INTERNAL_AUTHENTICATION_REQUEST_PASSWORD_KEY, tokenRequest.getPassword());
        // Each call gets a fresh random UUID. The auth type UUID goes through toString and
        // fromString, which yields an equal UUID. The domain comes from the SCIM user's workspace
        // extensions, not from the resolved identifier.
        return new InternalAuthenticationRequest(tokenRequest.getTenantId(), UUID.randomUUID(),
                UUID.fromString(authType.getAuthTypeUUID().toString()))
                .withUserDomain(scimUser.getWorkspaceExtensions().getDomain())
                .withUserAttributes(userInputs);
    }

    private boolean needFallback(InternalAuthenticationResponse.Status status, AuthType authType){
        // Both conditions must hold. Any other non-success status is treated as a failed login.
        return status.equals(InternalAuthenticationResponse.Status.CONFIGURATION_ERROR) && authType.equals(AuthType.EAS_PASSWORD_AUTH_TYPE_ID);
    }

    /**
     * Using Saas inbound connector to authenticate user
     */
    private CompletableFuture<UserPasswordValidationResponse> validateUserPasswordWithInboundConnector(
            TokenRequest tokenRequest, ResolvedUserIdentifier resolvedUserIdentifier) {
        return validateUserPasswordUsingSAAS(tokenRequest, resolvedUserIdentifier, USE_INBOUND_CONNECTOR);
    }

    private Integer getUserRowId(ScimUser scimUser) {
        ScimUser.WorkspaceInternalExtensions workspaceInternalExtensions = scimUser.getWorkspaceInternalExtensions();
        // Rejects the grant when either the internal extensions or their row id is absent.
        if(Objects.isNull(workspaceInternalExtensions) || Objects.isNull(workspaceInternalExtensions.getUserRowId())){
            log.error("Unable to parse row id from scim  user response");
            throw InvalidGrantException.forFailedUserAuth();
        }
        // A numeric string such as "42" becomes 42. Non-numeric text throws NumberFormatException,
        // which fails the stage.
        return Integer.parseInt(workspaceInternalExtensions.getUserRowId());
    }

}
