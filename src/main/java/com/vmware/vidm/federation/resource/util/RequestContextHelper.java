/*
 * Builds the RequestContext used by the application layer from the current Vert.x request. The
 * client IP and user agent come from the thread-local logging context, and the context also
 * records whether the request had cookies. It includes the auth state id cookie parsed as a UUID
 * and any user auth token attached to the routing context. The builder is exposed so that callers
 * can override fields before building, as the token exchange resource does.
 */
package com.vmware.vidm.federation.resource.util;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.common.logging.RequestContextThreadLocal;
import com.vmware.vidm.federation.login.context.RequestContext;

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

/**
 * A helper with a method to build {@link RequestContext} for application layer usage.
 */
@Component
public class RequestContextHelper {
    private static final Logger log = LoggerFactory.getLogger(RequestContextHelper.class);

    @Autowired
    private UriHelper uriHelper;

    public RequestContext.Builder getRequestContextBuilder(RoutingContext routingContext) {
        // The lambda resolves a path against this request's vidm base URI each time it is called.
        // Only a token stored under "token" whose principal type is "USER" is kept; an absent
        // token or another type gives an empty Optional. A non-AuthToken value under that key
        // would throw ClassCastException.
        return new RequestContext.Builder(path ->
                uriHelper.createVidmUriBuilder(routingContext).withPath(path).build())
                .withRequestIP(RequestContextThreadLocal.getClientAddress())
                .withUserAgent(RequestContextThreadLocal.get().getUserAgent())
                .withNoCookiePresent(routingContext.request().cookies().isEmpty())
                .withAuthStateId(getAuthStateIdCookieValue(routingContext))
                .withAuthToken(Optional.ofNullable((AuthToken)routingContext.get("token"))
                        .filter(authToken -> "USER".equals(authToken.getPrincipalType())));
    }

    public RequestContext getRequestContext(RoutingContext routingContext) {
        return getRequestContextBuilder(routingContext).build();
    }

    @Nullable
    private UUID getAuthStateIdCookieValue(RoutingContext routingContext) {
        // A missing, blank or non-UUID cookie all give null. For example, "abc" logs a warning and
        // yields null, while "  " yields null without a warning.
        String authStateId = Optional.ofNullable(routingContext.request().getCookie(LoginResponseHandler.AUTH_STATE_ID_COOKIE))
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
