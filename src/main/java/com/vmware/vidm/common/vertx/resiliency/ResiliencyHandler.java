/*
 * Guards routes against request floods by checking a per-tenant rate limit and then a concurrency
 * throttle before letting the request continue. Requests that carry a service token skip both
 * checks. The rate limit is checked first, and the throttle is checked only when the request was
 * not rate limited, so a limited request never takes a throttle token. Either check answers true
 * to mean blocked, and a blocked request is logged, audited and failed with 429. A throttle token
 * that a request acquires is released from the response end handler, so it is held for the life of
 * the response.
 */
package com.vmware.vidm.common.vertx.resiliency;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Action;
import com.vmware.vidm.audit.model.ActionBuilder;
import com.vmware.vidm.audit.publish.AuditEventPublisher;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.auth.token.AuthTokenValidator;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimitEnforcer;
import com.vmware.vidm.common.resiliency.ratelimit.RateLimited;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottleEnforcer;
import com.vmware.vidm.common.resiliency.throttle.ConcurrencyThrottled;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.parser.ResiliencyMetadata;

import io.vertx.core.http.HttpMethod;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Resiliency handler that applies rate limit and concurrency throttle enforcers to prevent a flood of requests on the microservices. 
 */
public class ResiliencyHandler extends AbstractRoutingContextHandler
{
    private static final Logger log = LoggerFactory.getLogger(ResiliencyHandler.class);

    /**
     * 429 is the HTTP Too Many Requests status, sent when either check blocks the request.
     */
    @VisibleForTesting
    static final int TOO_MANY_REQUESTS_STATUS_CODE = 429;
    static final String METHOD = "method";
    static final String API_PATH = "path";
    static final String REQUEST_LIMITED = "REQUEST_LIMITED";
    static final String REQUEST_THROTTLED = "REQUEST_THROTTLED";

    /**
     * Result used when a route has no rate-limit or throttle metadata, so a check that is not
     * configured never blocks.
     */
    private static final Boolean NOT_THROTTLED = false;
    private static final String SUCCESS = "success";

    private ResiliencyMetadata resiliencyMetadata;
    
    @Autowired
    private RateLimitEnforcer rateLimitEnforcer;

    @Autowired
    private ConcurrencyThrottleEnforcer concurrencyThrottleEnforcer;

    @Autowired
    private AuditEventPublisher auditEventPublisher;

    /**
     * May be null; doHandle then passes an empty root tenant id to the service-token check.
     */
    private final Supplier<String> rootTenantIdSupplier;

    public ResiliencyHandler(ResiliencyMetadata resiliencyMetadata, Supplier<String> rootTenantIdSupplier)
    {
        this.resiliencyMetadata = resiliencyMetadata;
        this.rootTenantIdSupplier = rootTenantIdSupplier;
    }

    @Override
    protected void doHandle(final RoutingContext context)
    {
        // The tenant id is read here from the thread-local request context and passed to both
        // checks and to any audit record.
        String tenantId = RequestContextThreadLocal.get().getTenantId();
        AuthToken authToken = context.get("token");
        if (authToken != null && AuthTokenValidator.isServiceToken(authToken, Optional.ofNullable(rootTenantIdSupplier).map(Supplier::get))) {
            // service tokens bypass limits and throttles
            context.next();
        }
        else {
            // The chain yields true when blocked. A true rate-limit result short-circuits the
            // chain; otherwise the throttle result decides.
            isRateLimited(context, tenantId)
                    .thenCompose(isRateLimited -> {
                        if (isRateLimited) {
                            // If this is rate limited, no need to check for throttle, return a completed object
                            return CompletableFuture.completedFuture(isRateLimited);
                        } else {
                            return isConcurrencyThrottled(context, tenantId);
                        }
                    })
                    .whenComplete((isRateLimitedOrThrottled, error) -> {
                        // An exception from either check fails the route with that error rather
                        // than with 429.
                        if (error != null) {
                            context.fail(error);
                        } else if (isRateLimitedOrThrottled) {
                            context.fail(TOO_MANY_REQUESTS_STATUS_CODE);
                        } else {
                            context.next();
                        }
                    });
        }
    }

    private CompletableFuture<Boolean> isRateLimited(RoutingContext context, String tenantId) {
        // Routes without rate-limit metadata are never rate limited, and the enforcer is not
        // called.
        if (!resiliencyMetadata.getRateLimited().isPresent()) {
            return CompletableFuture.completedFuture(NOT_THROTTLED);
        }
        RateLimited rateLimited = resiliencyMetadata.getRateLimited().get();
        return rateLimitEnforcer.isOverLimitAsync(rateLimited, tenantId)
            .thenApply(isRateLimited -> {
                if (isRateLimited) {
                    log.warn("Request has been rate limited for Use Case: {} - {} {}",
                            rateLimited.useCase(), context.request().method(), context.request().uri());
                    // The audit path is the request URI as Vert.x reports it, query string
                    // included.
                    this.audit(REQUEST_LIMITED, tenantId, rateLimited.useCase(), context.request().method(), context.request().uri());
                }
                return isRateLimited;
            });
    }

    private CompletableFuture<Boolean> isConcurrencyThrottled(RoutingContext context, String tenantId) {
        // Routes without throttle metadata are never throttled, and no token is acquired or
        // released.
        if (!resiliencyMetadata.getConcurrencyThrottled().isPresent()) {
            return CompletableFuture.completedFuture(NOT_THROTTLED);
        }
        ConcurrencyThrottled concurrencyThrottled = resiliencyMetadata.getConcurrencyThrottled().get();
        // The same request id is given to the release below, together with the same use case and
        // tenant.
        String requestId = RequestContextThreadLocal.getRequestId();
        return concurrencyThrottleEnforcer.acquireTokenForAsync(concurrencyThrottled, tenantId, requestId)
                .thenApply(acquired -> {
                    // if request is not acquired, then it should be throttled
                    if (acquired) {
                        if (log.isDebugEnabled()) {
                            log.debug("Request acquired token for concurrency throttle for Use Case: {} - {}",
                                    concurrencyThrottled.useCase(), context.currentRoute().getPath());
                        }
                        // Registered only when a token was acquired, so a throttled request
                        // releases nothing. The handler fires when the response ends and returns
                        // the token; the result of the async release is not awaited.
                        context.response().endHandler(ignored -> {
                            concurrencyThrottleEnforcer.releaseTokenForAsync(concurrencyThrottled, tenantId, requestId);
                            if (log.isDebugEnabled()) {
                                log.debug("Request released token for concurrency throttle.");
                            }
                        });
                    } else {
                        log.warn("Request has been concurrency throttled for Use Case: {} - {} {}",
                            concurrencyThrottled.useCase(), context.request().method(), context.request().uri());
                        this.audit(REQUEST_THROTTLED, tenantId, concurrencyThrottled.useCase(), context.request().method(), context.request().uri());
                    }
                    // Inverted so that true means throttled, which matches the rate-limit result.
                    // For example, acquired=true yields false and the request proceeds.
                    return !acquired;
        });
    }

    /**
     * Publishes one audit action per blocked request. Success is recorded as true, the values
     * carry the HTTP method name and the request URI, the blocking reason is the object type, and
     * the use case is both the object id and the object name.
     */
    private void audit(@Nonnull String objectType, @Nonnull String tenantId, @Nonnull String useCase,
                          @Nonnull HttpMethod method, @Nonnull String path) {
        Map<String, String> values = new HashMap<>();
        values.put(SUCCESS, Boolean.TRUE.toString());
        values.put(ResiliencyHandler.METHOD, method.name());
        values.put(ResiliencyHandler.API_PATH, path);

        ActionBuilder actionBuilder = new ActionBuilder()
            .withObjectType(objectType)
            .withObjectId(useCase)
            .withObjectName(useCase)
            .withValues(values);

        // The current audit context fills in the remaining fields, and then the tenant id of the
        // blocked request is set explicitly.
        Action action = AuditContext.getOrCreate()
            .fill(actionBuilder)
            .build();
        action.setTenantId(tenantId);
        // Publishing is given a 2-second timeout.
        auditEventPublisher.publish(action, 2, TimeUnit.SECONDS);
    }
}
