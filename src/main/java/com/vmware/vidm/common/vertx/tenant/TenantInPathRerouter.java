/*
 * Installs a regex route for paths of the form /context/t/tenant/rest. It stores the tenant id on
 * the routing context and reroutes the request to /context/rest. A tenant id that fails
 * HttpHeaderValidationHandler's check ends the request with status 444 instead.
 */
package com.vmware.vidm.common.vertx.tenant;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;
import com.vmware.vidm.common.vertx.HttpHeaderValidationHandler;

import io.vertx.core.http.HttpServerRequest;
import io.vertx.ext.web.Router;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reroute all the requests that have tenant-in-path pattern like:
 *
 * /{service.context}/t/{tenantId}/{remainingPath}
 *
 * to a new URL:
 *
 * /{service.context}/{remainingPath}
 *
 * In this case, {tenantId} is also put into the routing context.
 *
 */
public class TenantInPathRerouter
{
    private static final Logger log = LoggerFactory.getLogger(TenantInPathRerouter.class);

    /**
     * Vert.x exposes the three unnamed capture groups as param0, param1 and param2. For
     * /acs/t/tenant1/users/1 these are acs, tenant1 and users/1. The tenant group needs at least
     * one character, while the slash after it and the remainder are optional.
     */
    public static String TENANT_IN_PATH_PATTERN = "/([^/]*)/t/([^/]+)/?(.*)$";
    @VisibleForTesting
    static final String SERVICE_CONTEXT_PARAM = "param0";
    @VisibleForTesting
    static final String TENANT_ID_PARAM = "param1";
    @VisibleForTesting
    static final String RELATIVE_URI = "param2";

    // Reroute's sub-namespace
    public static final String REROUTE_TENANT_ID = "Reroute.tenantId";

    public static final int INVALID_TENANT_ID_STATUS_CODE = 444;

    public static void attachRerouteHandler(@Nonnull final Router router)
    {
        router.routeWithRegex(TENANT_IN_PATH_PATTERN).handler(new AbstractRoutingContextHandler() {
            @Override
            protected void doHandle(RoutingContext routingContext) {
                // The tenant id is validated before anything is stored or rerouted, so a rejected
                // request leaves no tenant on the context.
                final String tenantId = routingContext.request().getParam(TENANT_ID_PARAM);

                if (HttpHeaderValidationHandler.isValidTenantId(tenantId))
                {
                    // Stored before rerouting so that later handlers can read the tenant from the
                    // context under this key.
                    routingContext.put(REROUTE_TENANT_ID, tenantId);
                    final String newURI = createReroutePath(routingContext.request());

                    debugLogAbsoluteURI(routingContext,
                            String.format("Reroute to new URI's path %s", newURI));

                    // reroute flow
                    routingContext.reroute(newURI);
                }
                else
                {
                    // invalid tenant id
                    log.warn("Invalid tenantId");
                    // 444 is this handler's own status for a bad tenant id, distinct from the 4xx
                    // codes that routing produces.
                    routingContext.fail(INVALID_TENANT_ID_STATUS_CODE);
                }
            }
        });
    }

    /*
     * create a new path from the service context and the relative path
     */
    private static String createReroutePath(HttpServerRequest request)
    {
        final String serviceContext = request.getParam(SERVICE_CONTEXT_PARAM);
        final String path = request.getParam(RELATIVE_URI);

        // An empty remainder, as in /acs/t/tenant1, yields /acs/ with a trailing slash.
        final String newURI = "/" + serviceContext + "/" + path;

        return newURI;
    }
}
