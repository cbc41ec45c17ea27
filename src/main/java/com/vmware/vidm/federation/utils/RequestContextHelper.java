/*
 * Assembles a RequestContext for a Vert.x request, combining thread-local request data (client
 * address and user agent) with the routing context's cookies and its "token" entry, plus a
 * callback that builds URIs for paths. getRequestContext builds the result at once, while
 * getRequestContextBuilder lets callers set further fields first.
 */
package com.vmware.vidm.federation.utils;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.login.context.RequestContext;
import com.vmware.vidm.usergroup.resource.util.UriHelper;

import io.vertx.core.http.Cookie;
import io.vertx.ext.web.RoutingContext;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("federationRequestContextHelper2")
public class RequestContextHelper {
    private static final Logger log = LoggerFactory.getLogger(RequestContextHelper.class);

    @Autowired
    private UriHelper uriHelper;

    public RequestContext.Builder getRequestContextBuilder(RoutingContext routingContext) {
        // The path lambda captures routingContext and runs only when a URI is requested, and
        // RequestContextThreadLocal must already hold this request's data. No-cookie is true only
        // when the request has no cookies at all. The token is kept only when its principal type
        // is exactly "USER".
        return new RequestContext.Builder(path -> uriHelper.createVidmUriBuilder(routingContext).withPath(path).build())
                .withRequestIP(RequestContextThreadLocal.getClientAddress())
                .withUserAgent(RequestContextThreadLocal.get().getUserAgent())
                .withNoCookiePresent(routingContext.request().cookies().isEmpty())
                .withAuthStateId(getAuthStateIdCookieValue(routingContext))
                .withAuthToken(Optional.ofNullable(routingContext.<AuthToken>get("token")).filter(authToken -> "USER".equals(authToken.getPrincipalType())));
    }

    public RequestContext getRequestContext(RoutingContext routingContext) {
        return getRequestContextBuilder(routingContext).build();
    }

    @Nullable
    private UUID getAuthStateIdCookieValue(RoutingContext routingContext) {
        // A missing cookie, a blank value and a non-UUID value all end as null, and the rejected
        // value itself is not logged.
        String authStateId = Optional.ofNullable(routingContext.request().getCookie("AUTH_STATE_ID"))
                .map(Cookie::getValue)
                .filter(StringUtils::isNotBlank)
                .orElse(null);

        if (authStateId != null) {
            try {
                return UUID.fromString(authStateId);
            } catch (IllegalArgumentException ex) {
                log.warn("Invalid auth state cookie value, not a UUID");
            }
        }

        return null;
    }
}
