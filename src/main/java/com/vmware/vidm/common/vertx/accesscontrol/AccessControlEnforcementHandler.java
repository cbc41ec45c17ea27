/*
 * Checks each request against access rules before it reaches the route's resource method. It
 * builds a ResourceRequest from the auth token stored in the context, the tenant from the
 * thread-local request context, the normalized path, the HTTP method, the target Method, the
 * headers and optionally the body. The rule decision engine answers asynchronously: normal
 * completion advances the route, and failure is mapped by exception type to an HTTP status.
 */
package com.vmware.vidm.common.vertx.accesscontrol;

import com.vmware.vidm.common.accesscontrol.decision.RuleDecisionEngine;
import com.vmware.vidm.common.accesscontrol.decision.exception.RequestAccessDeniedException;
import com.vmware.vidm.common.accesscontrol.decision.strategy.RuleDecisionStrategy;
import com.vmware.vidm.common.accesscontrol.enforcement.model.ResourceRequest;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.CannotFetchRulesException;
import com.vmware.vidm.common.accesscontrol.retrieval.exception.InvalidAuthTokenException;
import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.common.logging.RequestContext;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.exceptions.WebApplicationException;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.ParametersAreNonnullByDefault;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ParametersAreNonnullByDefault
public class AccessControlEnforcementHandler extends AbstractRoutingContextHandler {

    private static final Logger log = LoggerFactory.getLogger(AccessControlEnforcementHandler.class);

    private final RuleDecisionEngine ruleDecisionEngine;
    /**
     * The reflected resource method the route serves, passed to the engine so rules can match on
     * it.
     */
    private final Method method;
    /**
     * When true, the raw body bytes are attached, so the body must already be buffered in the
     * routing context.
     */
    private final boolean provideRequestBody;
    private final String resourceInfoProviderId;

    public AccessControlEnforcementHandler(RuleDecisionEngine ruleDecisionEngine, Method method, boolean provideRequestBody, String resourceInfoProviderId) {
        this.ruleDecisionEngine = ruleDecisionEngine;
        this.resourceInfoProviderId = resourceInfoProviderId;
        this.method = method;
        this.provideRequestBody = provideRequestBody;
    }

    @Override
    public void doHandle(RoutingContext context) {
        HttpServerRequest request = context.request();
        String requestPath = context.normalizedPath();
        log.debug("Need to check access for the API at {}.", requestPath);
        // Read from the context key "token", which an earlier handler is expected to have stored.
        AuthToken token = (AuthToken)context.get("token");
        Map<String, List<String>> headersMap = new HashMap<>();
        // getAll keeps every value of a repeated header, so two Accept entries map one key to both
        // values; repeated keys just overwrite with the same list.
        request.headers().entries().stream()
                .forEach(e -> headersMap.put(e.getKey(), request.headers().getAll(e.getKey())));
        // The request context is dereferenced without a null check, so it must be set on this
        // thread before this handler runs.
        RequestContext requestContext = RequestContextThreadLocal.get();
        ResourceRequest resourceRequest = new ResourceRequest(token)
                .withTenantId(requestContext.getTenantId())
                .withResourceInfoProviderId(resourceInfoProviderId)
                .withHttpMethod(request.method().name())
                .withMethod(method)
                .withPath(requestPath)
                .withHeaders(headersMap);
        if (provideRequestBody) {
            resourceRequest.withBody(context.getBody().getBytes());
        }
        // Normal completion of the returned future means the request is allowed; its value is not
        // used.
        ruleDecisionEngine
                .isRequestAllowedAsync(resourceRequest, RuleDecisionStrategy.DEFAULT)
                .thenAccept(ignore -> {
                    log.debug("Allowing access for request {}", resourceRequest);
                    context.next();
                })
                .exceptionally(ex -> {
                    // Because exceptionally follows thenAccept, an exception thrown by
                    // context.next() also ends up here.
                    failRequest(context, resourceRequest, ExceptionUtils.cleanse(ex));
                    return null;
                });
    }

    /**
     * Denied maps to 403 with the cause wrapped, invalid token to 401, rules unavailable to 503,
     * and any other exception to 500.
     */
    private void failRequest(RoutingContext context, ResourceRequest resourceRequest, Throwable exception) {
        if (exception instanceof RequestAccessDeniedException) {
            log.info("Access denied for request {}", resourceRequest);
            context.fail(new WebApplicationException(Response.Status.FORBIDDEN, exception));
        } else if (exception instanceof InvalidAuthTokenException) {
            context.fail(Response.Status.UNAUTHORIZED.getStatusCode());
        } else if (exception instanceof CannotFetchRulesException) {
            context.fail(Response.Status.SERVICE_UNAVAILABLE.getStatusCode());
        } else {
            context.fail(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
        }
    }

    public RuleDecisionEngine getRuleDecisionEngine() {
        return ruleDecisionEngine;
    }

    public Method getMethod() {
        return method;
    }

    public boolean isProvideRequestBody() {
        return provideRequestBody;
    }
}
