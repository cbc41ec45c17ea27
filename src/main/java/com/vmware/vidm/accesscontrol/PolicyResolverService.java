/*
 * Decides whether a token's authorize request may go ahead under the tenant's access policy. The
 * returned future completes normally when access is allowed and fails with an OAuth2-style
 * exception otherwise. A global config value, read asynchronously, picks either the federation
 * service or the SAAS stop-gap endpoint for each tenant. Each path builds its request on the
 * business executor, calls the remote with retry, maps transport failures to
 * ServiceCommunicationException, and then maps the returned action to AccessDeniedException or
 * AuthRequiredException. The SAAS path can skip the remote call for a recently issued token when
 * no resource is named.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.vmware.horizon.api.v2.catalog.ResourceType;
import com.vmware.vidm.accesscontrol.config.AbstractConfigProvider;
import com.vmware.vidm.accesscontrol.config.GlobalConfigProvider;
import com.vmware.vidm.accesscontrol.exceptions.AccessPolicyNotFoundException;
import com.vmware.vidm.accesscontrol.exceptions.NeedGroupInfoException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceCommunicationException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AccessDeniedException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.AuthRequiredException;
import com.vmware.vidm.accesscontrol.exceptions.oauth2.InvalidRequestException;
import com.vmware.vidm.accesscontrol.model.AuthorizeRequestContext;
import com.vmware.vidm.accesscontrol.operations.AccessPolicyStopGapOperations;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.AppAccessPolicyResolution;
import com.vmware.vidm.accesscontrol.operations.components.policy.entities.PolicyActionTO;
import com.vmware.vidm.accesscontrol.operations.federation.AccessPolicyPostData;
import com.vmware.vidm.accesscontrol.util.ConstantBackOffStrategy;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.async.RetryCompletableFuture;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.http.client.exception.ScServiceNotAvailableException;
import com.vmware.vidm.federation.IFederationService;
import com.vmware.vidm.federation.internal.AuthResolutionRequestMedia;
import com.vmware.vidm.federation.internal.AuthResolutionResponseMedia;
import com.vmware.vidm.federation.internal.ResolutionActionTO;

import io.vertx.core.VertxException;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class PolicyResolverService {

    private static final Logger log = LoggerFactory.getLogger(PolicyResolverService.class);
    /**
     * Entry in the flag's tenant list that turns on federation resolution for every tenant; it is
     * matched case-insensitively, the same way tenant IDs are.
     */
    private static final String ENABLE_FOR_ALL_TENANTS = "*";
    /**
     * Message fragment that marks a Vert.x connection drop as retryable in the federation retry
     * predicate.
     */
    private static final String CONNECTION_WAS_CLOSED = "Connection was closed";
    private AccessPolicyStopGapOperations accessPolicyStopGapOperations;
    private ContextPassingExecutor executor;
    private GlobalConfigProvider globalConfigProvider;
    private static final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * The anonymous subclass keeps the generic type, so Jackson parses the flag value into a
     * List<String>.
     */
    private static final TypeReference<List<String>> listTypeReference = new TypeReference<List<String>>() {
    };

    private IFederationService authRuleSetOperations;

    /**
     * Retry count passed to the SAAS retry helper; it defaults to 1.
     */
    @Value("${saas.call.retry.count:1}")
    private int maxRetries;

    @Value("${federation.policy.retry.count:1}")
    private int policyResolutionMaxRetry;

    /**
     * Fixed delay in milliseconds between federation retries. The SAAS path uses the back-off
     * strategy's own default instead.
     */
    @Value("${federation.policy.retry.backoff:100}")
    private int backOffInMillis;

    /**
     * Window in minutes within which a freshly issued token skips the SAAS policy check for
     * requests that name no resource; it defaults to 2.
     */
    @Value("${accesscontrol.policy.check.issuetime.threshold.minutes:2}")
    private int policyCheckTokenIssueTimeThresholdInMinutes;

    @Autowired
    public PolicyResolverService(
            @Qualifier("businessOperationsExecutor")
            final ContextPassingExecutor executor,
            final AccessPolicyStopGapOperations accessPolicyStopGapOperations,
            final GlobalConfigProvider globalConfigProvider,
            final IFederationService authRuleSetOperations) {
        this.executor = executor;
        this.accessPolicyStopGapOperations = accessPolicyStopGapOperations;
        this.globalConfigProvider = globalConfigProvider;
        this.authRuleSetOperations = authRuleSetOperations;
    }

    /**
     * Both the config lookup and the branch run on the business executor. A blank, malformed or
     * non-matching flag value sends the request to SAAS. Callers learn the outcome only from how
     * the future completes: normally for allow, and exceptionally for deny, re-auth or
     * communication failure.
     */
    public CompletableFuture<Void> resolveAccessPolicy(String tenantId, @Nullable UUID resourceUuid,
                                                       @Nullable String acrValues, AuthorizeRequestContext authorizeRequestContext) {

        return globalConfigProvider.getValue("fetchPolicyFromFederationForACS",
                                                  AbstractConfigProvider.DEFAULT_FETCH_POLICY_FROM_FEDERATION_SERVICE)
                .thenApplyAsync(fetchFromFederation -> shouldResolvePolicyFromFederation(tenantId, fetchFromFederation),
                                executor).thenComposeAsync(shouldFetchFromFederation -> {
                    if (Boolean.TRUE.equals(shouldFetchFromFederation)) {
                        return resolveAccessPolicyFromFederation(tenantId, resourceUuid, acrValues, authorizeRequestContext);
                    } else {
                        return resolveAccessPolicyFromSAAS(tenantId, resourceUuid, acrValues, authorizeRequestContext);
                    }
                }, executor);
    }

    /**
     * The all-tenants entry is checked first, so a list like ["*"] enables every tenant without
     * any tenant match. Otherwise the tenant ID itself must appear; for example, ["acme"] enables
     * tenant ACME because the comparison ignores case.
     */
    private boolean shouldResolvePolicyFromFederation(String tenantId, String shoudFetchFromFederation) {
        boolean enableForAllTenant = isMigrationFlagEnabled(ENABLE_FOR_ALL_TENANTS, shoudFetchFromFederation);
        log.debug("Fetching Policy Resolution From Federation Enabled For All Tenants as {}", enableForAllTenant);
        if (enableForAllTenant) {
            return true;
        } else {
            boolean enableForTenant = isMigrationFlagEnabled(tenantId, shoudFetchFromFederation);
            log.debug("Fetching Policy Resolution From Federation Enabled For Tenant {} as {}", tenantId, enableForTenant);
            return enableForTenant;
        }
    }

    /**
     * Parses the flag as a JSON array of strings and reports whether any element equals the
     * pattern, ignoring case. Blank values and unparseable JSON both give false, so a bad config
     * value falls back to SAAS resolution instead of failing the request.
     */
    private boolean isMigrationFlagEnabled(String pattern, String shoudFetchFromFederation) {
        if (StringUtils.isNotBlank(shoudFetchFromFederation)) {
            try {
                log.debug("Should fetch from Federation value is {}", shoudFetchFromFederation);
                List<String> flagEnabledCanarayTenantList = objectMapper.readValue(shoudFetchFromFederation, listTypeReference);
                return flagEnabledCanarayTenantList.stream().anyMatch(pattern::equalsIgnoreCase);

            } catch (IOException e) {
                log.error("Invalid value encountered for {} flag", "fetchPolicyFromFederationForACS", e);
                return false;
            }
        }
        return false;
    }

    private CompletableFuture<Void> resolveAccessPolicyFromSAAS(String tenantId, @Nullable UUID resourceUuid,
                                                                @Nullable String acrValues, AuthorizeRequestContext authorizeRequestContext) {
        // The shortcut applies only to tenant-level checks. Once a resource UUID is given, the
        // policy is fetched whatever the token's age.
        if (resourceUuid == null && isTokenIssuedWithinThreshold(authorizeRequestContext.getToken())) {
            log.info("Skipping Policy validation as token is issued within threshold. Token issued:{}, now:{}",
                     authorizeRequestContext.getToken().getIssued(), LocalDateTime.now(ZoneOffset.UTC));
            return CompletableFuture.completedFuture(null);
        }
        return fetchAccessPolicyFromSAAS(tenantId, resourceUuid, acrValues, authorizeRequestContext);
    }

    /**
     * Reads the token's issued value as epoch seconds and compares in UTC. With a 2-minute
     * threshold at 12:00:00, a token issued at 11:59:30 passes, because 11:58:00 is before it. A
     * token issued at exactly 11:58:00 does not pass, because isBefore is strict.
     */
    private boolean isTokenIssuedWithinThreshold(AuthToken token) {
        Instant authTokenIssuedTime = Instant.ofEpochSecond(token.getIssued().longValue());
        return LocalDateTime.now(ZoneOffset.UTC).minusMinutes(policyCheckTokenIssueTimeThresholdInMinutes)
                .isBefore(LocalDateTime.ofInstant(authTokenIssuedTime, ZoneOffset.UTC));
    }

    /**
     * Builds the post data on the executor, calls the SAAS endpoint with retry, translates
     * failures, then inspects the resolution. The order matters: exceptionally comes before
     * thenAcceptAsync, so the AccessDenied and AuthRequired exceptions thrown in the last stage
     * reach the caller unchanged instead of being rewrapped as communication errors.
     */
    private CompletableFuture<Void> fetchAccessPolicyFromSAAS(String tenantId, @Nullable UUID resourceUuid,
                                                              @Nullable String acrValues, AuthorizeRequestContext authorizeRequestContext) {

        return CompletableFuture.supplyAsync(() -> {
            AccessPolicyPostData accessPolicyPostData = new AccessPolicyPostData();
            accessPolicyPostData.withUserAgent(authorizeRequestContext.getUserAgent());
            accessPolicyPostData.withRequestIp(authorizeRequestContext.getRequestIp());
            accessPolicyPostData.withForceAuthRequestedAuthnContext(acrValues);

            // Resource UUID and type are set only for app-scoped checks; without them the request
            // resolves the tenant-level policy.
            if (resourceUuid != null) {
                accessPolicyPostData.withResourceUUID(resourceUuid);
                accessPolicyPostData.withResourceType(ResourceType.AnyApp);
            }

            accessPolicyPostData.withToken(authorizeRequestContext.getToken().getToken());

            return accessPolicyPostData;
        }, executor)
        .thenComposeAsync(accessPolicyPostData -> fetchAccessPolicyWithRetry(tenantId, accessPolicyPostData),
                     executor)
        .exceptionally(e -> {
            // Cleansing unwraps completion wrappers so the instanceof checks below see the
            // underlying cause.
            Throwable throwable = ExceptionUtils.cleanse(e);
            // A need for group info forces re-authentication, and a missing policy becomes an
            // invalid request. Anything else, including the error left when retries run out, is
            // logged and surfaced as a communication failure.
            if (throwable instanceof NeedGroupInfoException) {
                throw new AuthRequiredException();
            } else if (throwable instanceof AccessPolicyNotFoundException) {
                throw new InvalidRequestException(throwable.getMessage(), throwable);
            } else {
                log.error("Policy resolution failed to return.", throwable);
                throw new ServiceCommunicationException(throwable);
            }
        })
        .thenAcceptAsync(appAccessPolicyResolution -> {
            final PolicyActionTO policyActionTO = appAccessPolicyResolution.getPolicyActionTO();

            // An allowed result completes normally whatever action it carries. Only a denied
            // result looks at the action, and any action other than DENY sends the user to login.
            if (!appAccessPolicyResolution.isAccessAllowed()) {
                if (PolicyActionTO.DENY.equals(policyActionTO)) {
                    throw new AccessDeniedException();
                } else if (PolicyActionTO.AUTH.equals(policyActionTO)) {
                    throw new AuthRequiredException();
                } else {
                    log.warn("Unknown policy action specified: {} redirecting to login.", policyActionTO);
                    throw new AuthRequiredException();
                }
            }
        }, executor);
    }

    /**
     * Only a ServiceCommunicationException from the stop-gap call counts as retryable. Other
     * errors end the retries and flow to the caller's exceptionally stage.
     */
    private CompletableFuture<AppAccessPolicyResolution> fetchAccessPolicyWithRetry(final String tenantId, AccessPolicyPostData accessPolicyPostData) {
        return RetryCompletableFuture.retryFuture(
            () -> accessPolicyStopGapOperations.resolveAccessPolicy(tenantId, accessPolicyPostData),
            this.maxRetries,
            new ConstantBackOffStrategy(),
            (response, throwable) -> {
                Throwable ex = ExceptionUtils.cleanse(throwable);
                if (ex instanceof ServiceCommunicationException) {
                    log.debug("SAAS Policy Resolution Endpoint Not reachable. Retrying the request ");
                    return true;
                }
                return false;
            },
            executor
        );
    }
    /**
     * Unlike the SAAS path, there is no recent-token shortcut, and every failure of any kind
     * becomes ServiceCommunicationException. The returned action decides the outcome: DENY and
     * AUTH fail the future, and any other action completes it as allowed.
     */
    private CompletableFuture<Void> resolveAccessPolicyFromFederation(String tenantId, @Nullable UUID resourceUuid,
                                                                      @Nullable String acrValues, AuthorizeRequestContext authorizeRequestContext) {
        return CompletableFuture.supplyAsync(() -> {
            AuthResolutionRequestMedia requestMedia = new AuthResolutionRequestMedia(authorizeRequestContext.getToken().getToken())
                    .withForceAuthRequestedAuthnContext(acrValues)
                    .withResourceUuid(resourceUuid);
            log.debug("Resolving Policy for resource {}, with forceAuthn {} and token id {} ", resourceUuid, acrValues, authorizeRequestContext.getToken().getTokenId());
            return requestMedia;
        }, executor)
                .thenComposeAsync(requestMedia -> getAuthResolutionResponseFutureWithRetry(tenantId, requestMedia), executor)
                .exceptionally(e -> {
                    Throwable throwable = ExceptionUtils.cleanse(e);
                    log.error("Policy resolution failed to return from federation.", throwable);
                    throw new ServiceCommunicationException(throwable);
                })
                .thenAcceptAsync(authResolutionResponseMedia -> {
                    ResolutionActionTO resoultionTO = authResolutionResponseMedia.getResolutionActionTO();
                    log.info("Policy Resolution from federation resulted in {}", resoultionTO);
                    if (resoultionTO.equals(ResolutionActionTO.DENY)) {
                        throw new AccessDeniedException();
                    } else if (resoultionTO.equals(ResolutionActionTO.AUTH)) {
                        throw new AuthRequiredException();
                    }
                }, executor);
    }

    /**
     * Retries only on errors that show the federation service as unreachable:
     * ScServiceNotAvailableException, or a VertxException whose message mentions the closed
     * connection. Each retry waits the configured fixed back-off.
     */
    private CompletableFuture<AuthResolutionResponseMedia> getAuthResolutionResponseFutureWithRetry(String tenantId, AuthResolutionRequestMedia requestMedia) {
        return RetryCompletableFuture.retryFuture(
                () -> authRuleSetOperations.resolveRuleSet(tenantId, requestMedia),
                this.policyResolutionMaxRetry,
                new ConstantBackOffStrategy(this.backOffInMillis),
                (response, throwable) -> {
                    Throwable ex = ExceptionUtils.cleanse(throwable);
                    log.debug("Federaton returned with exception", ex);
                    return ex instanceof ScServiceNotAvailableException ||
                            ((ex instanceof VertxException) && ex.getMessage().contains(CONNECTION_WAS_CLOSED));
                },
                executor
        );

    }
}
