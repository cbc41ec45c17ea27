/*
 * Handles the password grant when accesscontrol.passwordgrant.source is SAAS or unset, plugging
 * into AbstractPasswordTokenGranter through processPasswordGrant. The flow checks the user's
 * password against SAAS, then fetches that user's SCIM record by the UUID the check returned,
 * asking for the attribute list that scimOperations gives for the tenant. It builds a user
 * authentication context from the record and the returned user ID and wraps it in the full OAuth2
 * context. SCIM lookups retry on communication errors with a constant back-off, and lookup
 * failures become either an invalid-grant error or a service-communication error.
 */
package com.vmware.vidm.accesscontrol.tokengranter;

import com.vmware.vidm.accesscontrol.EffectiveRulesService;
import com.vmware.vidm.accesscontrol.ExternalTokenService;
import com.vmware.vidm.accesscontrol.OAuth2ClientService;
import com.vmware.vidm.accesscontrol.RequestUserIdentifierService;
import com.vmware.vidm.accesscontrol.ServiceConfigProperties;
import com.vmware.vidm.accesscontrol.TokenService;
import com.vmware.vidm.accesscontrol.exceptions.ScimInvalidRequest;
import com.vmware.vidm.accesscontrol.exceptions.ScimUserNotFoundException;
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
import com.vmware.vidm.accesscontrol.tokengranter.password.AbstractPasswordTokenGranter;
import com.vmware.vidm.accesscontrol.useridentifier.ResolvedUserIdentifier;
import com.vmware.vidm.accesscontrol.util.ConstantBackOffStrategy;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.exception.util.ExceptionUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.stereotype.Service;

@Service
@Deprecated
@ConditionalOnProperty(name = "accesscontrol.passwordgrant.source", havingValue = "SAAS",
        matchIfMissing = true)
public class PasswordTokenGranter extends AbstractPasswordTokenGranter{

    private static final Logger log = LoggerFactory.getLogger(PasswordTokenGranter.class);

    /**
     * SCIM client used both for the tenant's attribute list and for the per-user lookup.
     */
    private ScimOperations scimOperations;

    @Autowired
    public PasswordTokenGranter(@Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                                TokenService tokenService,
                                OAuth2ClientService oauth2ClientService,
                                EffectiveRulesService effectiveRulesService,
                                UserPasswordAuthenticationOperations userPasswordAuthenticationOperations,
                                ScimOperations scimOperations,
                                EffectiveRulesInTokenMapper effectiveRulesInTokenMapper,
                                ServiceConfigProperties serviceConfigProperties,
                                RequestUserIdentifierService requestUserIdentifierService,
                                final ExternalTokenService externalTokenService) {
        super(executor, tokenService, oauth2ClientService,
                serviceConfigProperties, effectiveRulesService,
                effectiveRulesInTokenMapper,
                userPasswordAuthenticationOperations, requestUserIdentifierService,
                externalTokenService);
        this.scimOperations = scimOperations;
    }

    @Override
    public CompletableFuture<OAuth2AuthenticationContext> processPasswordGrant(OAuth2Client oAuth2Client, TokenRequest tokenRequest,
                                                                               ResolvedUserIdentifier resolvedUserIdentifier) {
        // Each stage needs the previous result: the validation response supplies the UUID for the
        // SCIM lookup and the user ID for the user context, and a failure at any stage skips the
        // later ones and fails the returned future.
        return validateUserPassword(tokenRequest, resolvedUserIdentifier)
                .thenComposeAsync(userPasswordValidationResponse ->
                        fetchUser(tokenRequest.getTenantId(), userPasswordValidationResponse.getUserUuid())
                        .thenComposeAsync(fetchedUser -> buildUserAuthnContext(fetchedUser, tokenRequest, userPasswordValidationResponse.getUserId()), executor),
                        executor)
                .thenApplyAsync(oAuth2UserAuthenticationContext ->
                        buildOAuth2AuthenticationContext(oAuth2Client, tokenRequest, oAuth2UserAuthenticationContext), executor);
    }

    @Override
    protected OAuth2AuthenticationContext evaluateScope(OAuth2AuthenticationContext oauth2AuthenticationContext) {
        // Scope is evaluated against the scope named in the token request.
        return evaluateScope(oauth2AuthenticationContext, oauth2AuthenticationContext.getOAuth2ScopeContext().getTokenRequestScope());
    }

    private CompletableFuture<UserPasswordValidationResponse> validateUserPassword(TokenRequest tokenRequest,
                                                                    ResolvedUserIdentifier resolvedUserIdentifier) {
        // Always validates against SAAS, matching the property condition under which this class is
        // active.
        return validateUserPasswordUsingSAAS(tokenRequest, resolvedUserIdentifier);
    }

    private CompletableFuture<ScimUser> fetchUser(String tenantId, UUID userUuid) {
        // The attribute list is fetched first because the user lookup requests exactly those
        // attributes.
        return scimOperations.getScimUserAttributes(tenantId).thenComposeAsync(attributes -> {
            return fetchScimUserWithRetry(tenantId, userUuid, attributes);
        }, executor).exceptionally(ex -> {
            Throwable throwable = ExceptionUtils.cleanse(ex);
            log.error("Error while fetching user {}.", userUuid, ex);
            if (throwable instanceof ScimUserNotFoundException ||
                    throwable instanceof ScimInvalidRequest) {
                throw InvalidGrantException.forFailedUserAuth();
            } else {
                throw new ServiceCommunicationException(throwable);
            }
        });
    }

    private CompletableFuture<ScimUser> fetchScimUserWithRetry(final String tenantId, UUID userId, List<String> attribute) {
        // Attempts are bounded by the inherited maxRetries and spaced by a constant back-off
        // strategy.
        return RetryCompletableFuture.retryFuture(
                () -> scimOperations.getScimUserInfo(tenantId, userId, attribute),
                maxRetries,
                new ConstantBackOffStrategy(),
                (response, throwable) -> {
                    // Only a cleansed ServiceCommunicationException triggers another attempt;
                    // errors such as a not-found user are passed on at once, and a null throwable
                    // is never an instance, so it never causes a retry.
                    throwable = ExceptionUtils.cleanse(throwable);
                    if (throwable instanceof ServiceCommunicationException) {
                        log.debug("SAAS SCIM Endpoint Not reachable for user fetch. Retrying the request ");
                        return true;
                    }
                    return false;
                },
                executor);
    }
}
