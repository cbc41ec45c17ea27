/*
 * Reads an auth token from the request's Authorization header or HZN cookie through
 * AuthTokenRequestUtil. The result is stored with its source in the routing context under
 * AUTH_TOKEN_FROM_REQUEST, and the chain continues whether or not a token was found. The static
 * helpers put, read and remove that same entry for other code.
 */
package com.vmware.vidm.common.vertx.auth;

import com.vmware.vidm.common.metrics.publisher.MetricsPublisher;
import com.vmware.vidm.common.vertx.AbstractRoutingContextHandler;

import io.vertx.ext.web.RoutingContext;

import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Parse the token from Header, Cookie, and added to the routingContext as attribute named AUTH_TOKEN_FROM_REQUEST.
 * Also records metrics on tokens that cannot be parsed.
 */
public class AuthTokenParsingHandler extends AbstractRoutingContextHandler {
    private static final Logger log = LoggerFactory.getLogger(AuthTokenParsingHandler.class);
    public static final String AUTH_TOKEN_FROM_REQUEST = "AUTH_TOKEN_FROM_REQUEST";
    private final AuthTokenRequestUtil tokenReader;

    public AuthTokenParsingHandler(final MetricsPublisher metricsPublisher) {
        // With no basic-auth handler, Basic-scheme Authorization headers never yield a token.
        tokenReader = new AuthTokenRequestUtil(metricsPublisher, null);
    }

    public AuthTokenParsingHandler(final MetricsPublisher metricsPublisher, Map<String, Object> customProperties) {
        // Here Basic credentials are exchanged for a token through a VidbBasicAuthHandler built
        // from customProperties.
        tokenReader = new AuthTokenRequestUtil(metricsPublisher, new VidbBasicAuthHandler(customProperties));
    }

    @Override
    protected void doHandle(RoutingContext routingContext) {
        // An unparseable token gives an empty result, so nothing is stored. An AuthTokenException
        // from the reader propagates, and the next() call below is not reached.
        tokenReader.getTokenFromRequest(routingContext).ifPresent(authTokenWithSource -> {
            if (log.isDebugEnabled()) {
                log.debug("Read token from request [Source: {}, TokenId: {}, TenantId:{}, ]",
                        authTokenWithSource.getSource(),
                        authTokenWithSource.getAuthToken().getTokenId(),
                        authTokenWithSource.getAuthToken().getTenantId());
            }
            addToContext(routingContext, authTokenWithSource);
        });
        // If authToken is not available just proceed with the request chain.
        routingContext.next();
    }

    /**
     * Overwrites any entry already stored under the key.
     */
    public static void addToContext(RoutingContext routingContext, AuthTokenAndSource authTokenAndSource) {
        routingContext.put(AUTH_TOKEN_FROM_REQUEST, authTokenAndSource);
    }

    public static Optional<AuthTokenAndSource> getFromContext(RoutingContext routingContext) {
        return Optional.ofNullable(routingContext.get(AUTH_TOKEN_FROM_REQUEST));
    }

    public static void clearAuthTokenInContext(RoutingContext routingContext) {
        routingContext.remove(AUTH_TOKEN_FROM_REQUEST);
    }
}
