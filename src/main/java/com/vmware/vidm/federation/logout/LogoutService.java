/*
 * Runs a logout. It first resolves the filtered destination. If the request has an auth token, it
 * collects the token's third-party auth types, and when there are any, the SAML logout processor
 * is run for the first active IdP offering one of them. The token is then revoked and the logout
 * audited. A request without a token just gets a redirect to the filtered destination. Each stage
 * moves to the federation executor, and incoming SAML logout responses are passed through to the
 * same processor.
 */
package com.vmware.vidm.federation.logout;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.audit.AuditService;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.destination.DestinationInfo;
import com.vmware.vidm.federation.idp.IdentityProviderService;
import com.vmware.vidm.federation.login.DestinationResolver;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.federation.login.context.TokenContextResolver;
import com.vmware.vidm.federation.ruleset.model.AuthTypeOwner;
import com.vmware.vidm.federation.token.TokenRevocationFailedException;
import com.vmware.vidm.token.operations.TokenOperations;

import java.net.URI;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class LogoutService {

    private static final Logger log = LoggerFactory.getLogger(LogoutService.class);

    private TokenOperations tokenOperations;

    private DestinationResolver destinationResolver;

    private SamlLogoutProcessor samlLogoutProcessor;

    private TokenContextResolver tokenContextResolver;

    private IdentityProviderService identityProviderService;

    private AuditService auditService;

    private ContextPassingExecutor executor;

    @Autowired
    public LogoutService(TokenOperations tokenOperations, DestinationResolver destinationResolver, SamlLogoutProcessor samlLogoutProcessor,
            TokenContextResolver tokenContextResolver, IdentityProviderService identityProviderService, AuditService auditService,
            @Qualifier("businessOperationsExecutorFederation") ContextPassingExecutor executor) {
        this.tokenOperations = tokenOperations;
        this.destinationResolver = destinationResolver;
        this.samlLogoutProcessor = samlLogoutProcessor;
        this.tokenContextResolver = tokenContextResolver;
        this.identityProviderService = identityProviderService;
        this.auditService = auditService;
        this.executor = executor;
    }

    /**
     * The destination is filtered before anything else, so both the token and the tokenless paths
     * redirect only to the filtered URI. The encoded invalid destination is passed on only so the
     * audit can record it.
     */
    public CompletableFuture<LogoutResponse> logout(String tenantId,
            DestinationInfo destinationInfo, RequestContext requestContext) {
        // Get filtered destination for logout

        return destinationResolver.getFilteredDestination(tenantId, requestContext,
                destinationInfo, requestContext.getRequestHost())
                .thenComposeAsync(destinationUriOpt -> requestContext.getAuthToken()
                            .map(authToken -> processAuthTokenForLogout(authToken, tenantId, requestContext, destinationUriOpt,
                                            destinationInfo.getEncodedInvalidDestination())
                            )
                            .orElse(CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(destinationUriOpt))),
                    executor);
    }

    /**
     * Three stages run in order: collect the auth type ids of third-party contexts, use the logout
     * processor or fall back to a plain redirect, then revoke and audit. The processor's response
     * is kept and returned once revocation finishes. Because each stage runs only on success, a
     * failure in the processor stage skips revocation and audit.
     */
    private CompletableFuture<LogoutResponse> processAuthTokenForLogout(AuthToken authToken, String tenantId, RequestContext requestContext,
                Optional<URI> destinationUriOpt, Optional<String> encodedInvalidDestinationOpt) {
        // Example: a token with one local and one third-party auth context gives a set of one
        // UUID, so the IdP lookup runs. An unresolved token context, or one with only local
        // contexts, gives an empty set, and no logout processor is called.
        return tokenContextResolver.resolveTokenContext(authToken)
                .thenApplyAsync(tokenContextOptional -> tokenContextOptional
                   .map(tokenContext -> tokenContext.getTokenAuthContext().stream()
                                     .filter(authContext -> authContext.getAuthType().getOwner()
                                          .equals(AuthTypeOwner.THIRDPARTY))
                                                       .map(authContextThirdParty -> authContextThirdParty.getAuthType()
                                           .getAuthTypeId())
                                                       .collect(Collectors.toSet()))
                   .orElse(new HashSet<>()), executor)
                .thenComposeAsync((Set<UUID> thirdPartyAuthTypeIds) -> Optional.of(thirdPartyAuthTypeIds)
                       .filter(CollectionUtils::isNotEmpty)
                       .map((Set<UUID> thirdPartyAuthTypeUuidSet) ->
                                                 getActiveIdpMatchingTokenContextAuthTypes(tenantId, thirdPartyAuthTypeUuidSet)
                           .thenComposeAsync((Optional<IdentityProvider> activeIdpMatchingTokenContextAuthTypes) -> discoverLogoutProcessor()
                                                                                                                          .processLogout(tenantId, authToken,
                                                                                                   requestContext.getAbsoluteUriFactory(),
                                                                                       activeIdpMatchingTokenContextAuthTypes.orElse(null), destinationUriOpt),
                               executor))
                                .orElse(CompletableFuture.completedFuture(LogoutResponse.newLogoutResponseWithRedirectUri(destinationUriOpt))),
                    executor)
                       // Revoke token and audit logout
                       .thenComposeAsync(logoutResponse -> revokeTokenAndAudit(tenantId, requestContext,
                           authToken, destinationUriOpt, encodedInvalidDestinationOpt)
                               .thenApply(v -> logoutResponse), executor);
    }

    /**
     * The audit is written in whenComplete, so it runs whether or not revocation succeeds, and any
     * revocation error is passed to it cleansed. The returned future still fails when revocation
     * fails, which fails the whole logout.
     */
    public CompletableFuture<Void> revokeTokenAndAudit(String tenantId, RequestContext requestContext, AuthToken authToken,
            Optional<URI> destinationUriOpt, Optional<String> encodedInvalidDestinationOpt) {
        return revokeToken(tenantId, authToken).whenComplete((v, exception) -> auditService.auditLogout(requestContext, authToken,
                destinationUriOpt.map(String::valueOf), encodedInvalidDestinationOpt,
                Optional.ofNullable(exception).map(ExceptionUtils::cleanseTop)));
    }

    /**
     * Revocation is addressed by the token id as a string. Success is only logged, and the result
     * value is dropped.
     */
    private CompletableFuture<Void> revokeToken(String tenantId, AuthToken authToken) {
        return tokenOperations.revokeToken(tenantId, authToken.getTokenId().toString(), false)
                .exceptionally(e -> {
                    log.error("Unexpected error while revoking token during logout", e);
                    // Throwing inside exceptionally makes the resulting future fail, wrapped in a
                    // CompletionException, so callers see the revocation failure instead of a
                    // silent recovery.
                    throw new TokenRevocationFailedException(e);
                }).thenAccept(response -> log.debug("Token revoked TenantId:{}, TokenId:{}", tenantId, authToken.getTokenId()));
    }

    /**
     * Returns the first active IdP, in service order, that has at least one of the given auth type
     * UUIDs. If none matches, the Optional is empty and the processor is given a null IdP.
     */
    private CompletableFuture<Optional<IdentityProvider>> getActiveIdpMatchingTokenContextAuthTypes(String tenantId,
            Set<UUID> thirdPartyAuthTypeIds) {
        return identityProviderService.getActiveIdentityProviders(tenantId)
                .thenApply(activeIdps -> activeIdps.getIdentityProviders().stream()
                .filter(identityProvider -> identityProvider.getIdpAuthTypes().stream()
                        .anyMatch(idpAuthType -> thirdPartyAuthTypeIds.contains(idpAuthType.getAuthTypeUuid())))
                .findFirst());
    }

    private LogoutProcessor discoverLogoutProcessor() {
        // Only the SAML logout processor is available
        return samlLogoutProcessor;
    }

    /**
     * The raw SAML single-logout response is handed to the SAML processor unchanged.
     */
    public CompletableFuture<LogoutResponse> processSamlLogoutResponse(String samlSloResponse) {
        return samlLogoutProcessor.processSamlLogoutResponse(samlSloResponse);
    }
}
