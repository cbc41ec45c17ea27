package com.vmware.vidm.federation.login.context;

import com.vmware.vidm.cache.CacheService;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.federation.ServiceConstants;
import com.vmware.vidm.federation.login.AuthFailureCode;
import com.vmware.vidm.federation.login.DestinationResolver;

import jakarta.annotation.Nonnull;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.ParametersAreNonnullByDefault;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Used to create failure context and put it in the cache.
 * Delegate to DestinationResolver for validating the login context to choose appropriate destination based on trust.
 */
@Service
@ParametersAreNonnullByDefault
public class LoginFailureContextManager {

    private static final Logger log = LoggerFactory.getLogger(LoginFailureContextManager.class);

    /**
     * 60 seconds. The origin must fetch the context within a minute of the redirect.
     */
    public static final long TTL_SECONDS_FOR_LOGIN_FAILURE_CONTEXT = TimeUnit.MINUTES.toSeconds(1);

    /**
     * Query parameter added to the trusted destination. Its value is the cache key of the failure
     * context.
     */
    public static final String FAILED_CONTEXT_PARAM = "failureContextId";

    private final CacheService<LoginFailureContext> cacheService;
    private DestinationResolver destinationResolver;
    private final ContextPassingExecutor executor;

    @Autowired
    public LoginFailureContextManager(CacheService<LoginFailureContext> cacheService,
                                      DestinationResolver destinationResolver,
                                      @Qualifier("businessOperationsExecutorFederation")
                                      ContextPassingExecutor executor) {

        this.cacheService = cacheService;
        this.destinationResolver = destinationResolver;
        this.executor = executor;
    }

    /**
     * Prepare and save a failure context to the cache. If denyReasonCode is AUTH_FAILED, only the last of the
     * failed auth contexts in the LoginContext is kept.
     *
     * Error message for failure sent to origin is sent as customErrorText if present.
     * If not, we try to find an Auth Failure Context for VMware Device Compliance Auth type and
     * send its failure message. Failing that, customErrorText is kept as is.
     *
     * @return trustedDestination present if present in LoginContext and trusted, empty otherwise
     */
    public CompletableFuture<Optional<URI>> prepareFailureDestinationAndCacheContext(@Nonnull String tenantId,
                                                                                     @Nonnull DenyReasonCode denyReasonCode,
                                                                                     @Nonnull LoginContext loginContext,
                                                                                     String customErrorText) {

        // The context is always built on the executor, but it is only cached when a trusted
        // destination exists. Otherwise nothing is stored and the result is empty.
        return CompletableFuture.supplyAsync(() -> { // try to prepare failure context
            List<FailedAuthContext> failedAuthContexts = getFailedAuthContexts(denyReasonCode,
                    loginContext.getFailedAuthContextList());
            /*
             * If custom err msg is not found, check Auth Failure Context for VMware Device Compliance Auth type.
             * If we find the auth failure of type VMware Device Compliance, we use its failure message as the
             * custom error message. If not, we keep the given custom error text.
             */
            String customError = customErrorText;
            // Blank covers null, empty and whitespace-only text.
            if (StringUtils.isBlank(customError)) {
                // Only the reduced list is searched. It is empty unless the code is AUTH_FAILED,
                // so any other code keeps customErrorText even when it is blank.
                customError = failedAuthContexts.stream()
                        .filter(failedAuthContext ->
                                AuthFailureCode.AUTHENTICATION_FAILURE.equals(failedAuthContext.getFailureCode()) &&
                                        ServiceConstants.DEVICE_COMPLIANCE_AUTH_TYPE_ID.equals(failedAuthContext.getAuthType().getAuthTypeId()))
                        .findFirst()
                        .flatMap(FailedAuthContext::getFailureMessage)
                        .orElse(customErrorText);
            }
            // The random id is both the cache key and the failureContextId parameter value.
            return new LoginFailureContext(UUID.randomUUID(),
                    failedAuthContexts,
                    customError,
                    denyReasonCode.toString(),
                    loginContext.getContextUuid());
        }, executor).thenCompose(failureContext -> // save context to cache
                getDestinationForFailureRedirection(loginContext, failureContext).thenCompose(trustedDestinationOptional -> {
                    // Saved before the destination is returned, so the origin can find the context
                    // as soon as it is redirected.
                    if (trustedDestinationOptional.isPresent()) {
                        return cacheService.save(tenantId,
                                failureContext.getId().toString(),
                                TTL_SECONDS_FOR_LOGIN_FAILURE_CONTEXT, failureContext).thenApply(cachedFailureContext -> {
                                    log.info("Saved failure contextId :{} to cache", cachedFailureContext.getId());
                                    return trustedDestinationOptional;
                                });
                    }
                    return CompletableFuture.completedFuture(Optional.empty());
                }));
    }

    /**
     * Fails with LoginContextNotFoundException when the cache holds nothing for this id.
     */
    public CompletableFuture<LoginFailureContext> getLoginFailureContext(String tenantId, UUID loginFailureContextUuid) {
        log.info("Request received to fetch failure contextId :{}", loginFailureContextUuid);
        return cacheService.get(tenantId, loginFailureContextUuid.toString())
                .thenApply(optionalContext -> optionalContext.orElseThrow(() ->
                        new LoginContextNotFoundException(loginFailureContextUuid)))
                .thenApply(ctx -> ctx);
    }

    /**
     * AUTH_FAILED with [a, b, c] gives [c]. Any other code, or an empty list, gives [].
     */
    private List<FailedAuthContext> getFailedAuthContexts(DenyReasonCode denyReasonCode, List<FailedAuthContext> failedAuthContexts) {

        return DenyReasonCode.AUTH_FAILED.equals(denyReasonCode) && !failedAuthContexts.isEmpty()
                ? Collections.singletonList(failedAuthContexts.get(failedAuthContexts.size() - 1)) : Collections.emptyList();
    }

    private CompletableFuture<Optional<URI>> getDestinationForFailureRedirection(LoginContext loginContext,
                                                                                 LoginFailureContext failureContext) {
        // The origin did not ask for a failure response, so there is no destination and nothing is
        // cached.
        if (!loginContext.isReturnFailureResponse()) {
            return CompletableFuture.completedFuture(Optional.empty());
        }
        // No destination gives empty. Trust is judged against the host of the original request.
        return loginContext.getDestination().map(destination-> destinationResolver
                .isValidDestinationForFailureRedirection(destination, loginContext.getRequestContext()
                        .getRequestHost()).thenApply(isDestinationTrusted -> getDestinationWithFailureContextParam(
                        isDestinationTrusted, destination,failureContext.getId()
                        .toString())))
                .orElseGet(() -> CompletableFuture.completedFuture(Optional.empty()));
    }

    private Optional<URI> getDestinationWithFailureContextParam(boolean isDestinationTrusted,
                                                                String destination,
                                                                String failureContextId) {
        if (isDestinationTrusted) {
            try {
                URI uri = new URIBuilder(destination).addParameter(FAILED_CONTEXT_PARAM, failureContextId).build();
                return Optional.of(uri);
            } catch (URISyntaxException e) {
                log.warn("Invalid destination");
            }
        }
        return Optional.empty();
    }
}
