/*
 * Writes an audit record when a token fingerprint check fails. The stored token is loaded by the
 * notification's token id. The org network name is then resolved, but only when the notification
 * carries a network id. Next, the audit context is filled with user details from the optional auth
 * token, or those fields are cleared. Finally, the stored token's fingerprint metadata, the
 * notification and the optional network name go to the audit service. Both continuation steps run
 * on the injected executor, and a failed token lookup or audit call completes the returned future
 * exceptionally.
 */
package com.vmware.vidm.token.fingerprint;

import com.vmware.horizon.restapi.manager.media.orgnetwork.OrgNetwork;
import com.vmware.horizon.tenant.TenantSettingsOperations;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.token.TokenService;
import com.vmware.vidm.token.audit.AuditService;
import com.vmware.vidm.token.model.TokenFingerprintFailureNotification;

import jakarta.validation.Valid;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

@Component
@ParametersAreNonnullByDefault
@Validated
public class TokenFingerprintNotificationService {

    private TokenService tokenService;
    private AuditService auditService;
    private ContextPassingExecutor executor;
    /**
     * Used only to list the tenant's org networks when a notification carries a network id.
     */
    TenantSettingsOperations tenantSettingsOperations;
    private static final Logger log = LoggerFactory.getLogger(TokenFingerprintNotificationService.class);

    /**
     * The qualifier picks the named executor bean that both continuation stages of
     * auditFailureNotification run on.
     */
    @Autowired
    public TokenFingerprintNotificationService(TokenService tokenService, AuditService auditService,
        TenantSettingsOperations tenantSettingsOperations, @Qualifier("businessOperationsExecutorToken") ContextPassingExecutor executor) {
        this.tokenService = tokenService;
        this.auditService = auditService;
        this.tenantSettingsOperations = tenantSettingsOperations;
        this.executor = executor;
    }

    /**
     * Writes an audit with token fingerprint validation failure information specific to the given token
     *
     */
    public CompletableFuture<Void> auditFailureNotification(String tenantId, @Valid TokenFingerprintFailureNotification tokenFingerprintFailureNotification) {
        // The stored token is fetched first because its fingerprint metadata is what the audit
        // records next to the failing request's details. If this lookup fails, neither the network
        // lookup nor the audit runs.
        return tokenService.getToken(tenantId, tokenFingerprintFailureNotification.getTokenId())
                .thenComposeAsync(token -> resolveNetworkNameWhenPresent(tenantId, tokenFingerprintFailureNotification)
                        .thenAcceptAsync(networkNameOptional -> {
                            AuthToken authToken = tokenFingerprintFailureNotification.getAuthToken();
                            // The tenant is set on the context before the user fields, which
                            // depend on whether the notification is authenticated.
                            AuditContext auditContext = AuditContext.getOrCreate().withTenantId(tenantId);
                            // if we do have an auth token, the audit request with fingerprint validation failure is authenticated
                            // thus, we need to populate the audit context with the token details
                            if(authToken != null) {
                                auditContext
                                        .withUserName(authToken.getUserName())
                                        .withUserUUID(authToken.getSubject())
                                        .withUserDomain(authToken.getDomain())
                                        .withClientId(authToken.getClientId())
                                        .withDeviceId(authToken.getDeviceId())
                                        .withWorkspaceId(authToken.getWorkspaceId());
                            } else {
                                // Each user field is set to null rather than left untouched, so an
                                // unauthenticated notification does not carry user details that a
                                // context returned by getOrCreate might already hold. The (String)
                                // cast picks one overload of withUserUUID for the null literal.
                                auditContext
                                        .withUserName(null)
                                        .withUserUUID((String) null)
                                        .withUserDomain(null)
                                        .withClientId(null)
                                        .withDeviceId(null)
                                        .withWorkspaceId(null);
                            }
                            // The network name is passed as an Optional, so an unknown or
                            // unresolved network still produces an audit entry, with only the id
                            // from the notification.
                            auditService.auditTokenFingerprintValidationFailure(
                                    tenantId,
                                    token.getFingerprintMetadata(),
                                    tokenFingerprintFailureNotification,
                                    networkNameOptional);
                        }, executor),
                executor);
    }

    /**
     * Yields the org network name for the notification's network id. The
     * result is empty when no id was sent, no network matches, or the network fetch fails.
     */
    private CompletableFuture<Optional<String>> resolveNetworkNameWhenPresent (String tenantId,
                                                                            TokenFingerprintFailureNotification tokenFingerprintFailureNotification) {
        // With no network id there is nothing to look up, so an already-completed empty result is
        // returned and the tenant settings are not queried.
        if(tokenFingerprintFailureNotification.getOrgNetworkId() == null) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        // Networks are matched by uuid equality and findFirst keeps the first match. For example,
        // if the second item's uuid equals the notification's id, that item's name is returned,
        // and if no item matches the result is empty. Because exceptionally follows thenApply, it
        // handles a failed fetch as well as an exception thrown inside the mapping lambda.
        return tenantSettingsOperations.forTenant(tenantId).getOrgNetworks().thenApply(orgNetworks ->
            orgNetworks.getItems().stream().filter(orgNetwork ->
                    tokenFingerprintFailureNotification.getOrgNetworkId().equals(orgNetwork.getUuid()))
                    .findFirst().map(OrgNetwork::getName)
        ).exceptionally(throwable -> {
            // Returning empty after the warning lets the audit go ahead without a network name
            // instead of failing the whole notification.
            log.warn("Failed to fetch org networks for tenant:{}", tenantId, ExceptionUtils.cleanse(throwable));
            return Optional.empty();
        });
    }
}
