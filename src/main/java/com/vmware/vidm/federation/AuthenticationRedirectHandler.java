/*
 * Turns failures from a login flow into the HTTP response sent to the browser. The entry method
 * unwraps the exception and takes one of three paths. Authentication denials with an auth-failed
 * or user-not-found reason redirect to an LDAP embedded login page. Invalid login requests and
 * missing LDAP directory configuration redirect to the authentication request that the fallback
 * prompt returns. Anything else goes to the routing context's failure handler. Every redirect
 * carries the same generic error text and the username, and a response that cannot be redirected
 * ends with status 500.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.common.vertx.Response;
import com.vmware.vidm.federation.authenticator.InvalidLoginRequestException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.model.IdpType;
import com.vmware.vidm.federation.exception.broker.LdapDirectoryConfigNotFoundException;
import com.vmware.vidm.federation.login.AccessDeniedException;
import com.vmware.vidm.federation.login.LoginEventService;
import com.vmware.vidm.federation.login.context.DenyReasonCode;
import com.vmware.vidm.federation.login.context.RequestContext;

import io.vertx.ext.web.RoutingContext;

import java.net.URISyntaxException;
import java.util.Optional;

import org.apache.hc.core5.net.URIBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AuthenticationRedirectHandler {
    private static final Logger logger = LoggerFactory.getLogger(AuthenticationRedirectHandler.class);
    private static final String QUERY_PARAM_TENANT = "tenant";
    private static final String QUERY_PARAM_STATE = "state";
    private static final String QUERY_PARAM_ERROR = "error";
    private static final String QUERY_PARAM_USERNAME = "username";
    /**
     * Sent as the error parameter on every redirect, whatever the actual failure was.
     */
    private static final String GENERIC_ERROR_MESSAGE = "Authentication failed";
    private final LoginEventService loginEventService;

    public AuthenticationRedirectHandler(LoginEventService loginEventService) {
        this.loginEventService = loginEventService;
    }

    /**
     * Always returns null, and the outcome is written to the routing context instead. For denials
     * the cause chain is read two levels deep, but for the invalid-request cases only the direct
     * cause is checked.
     */
    public Void handleExceptionsAndRedirectIfNeeded(Throwable ex, RoutingContext routingContext, RequestContext requestContext, String tenantId,
                                                    String state, String username) {
        // Starts as 500, so any path that ends the response without setting a redirect reports a
        // server error.
        Response response = Response.create().status(jakarta.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR);
        Throwable innerCause = ex.getCause().getCause();
        if (isAuthenticationFailure(innerCause)) {
            // Only the first failed authentication context is consulted, and its identity provider
            // decides between the LDAP redirect and the fallback prompt.
            Optional<IdentityProvider> identityProvider = ((AccessDeniedException) innerCause).getLoginContext()
                    .getFailedAuthContextList().get(0).getIdentityProvider();
            if (identityProvider.isEmpty()) {
                handleInvalidLoginRequest(tenantId, state, response, requestContext, routingContext, username);
            } else {
                redirectOnAuthenticationFailures(identityProvider.get(), tenantId, state, response, routingContext, username);
            }
            return null;
        } else if (ex.getCause() instanceof InvalidLoginRequestException
                || ex.getCause() instanceof LdapDirectoryConfigNotFoundException) {
            handleInvalidLoginRequest(tenantId, state, response, requestContext, routingContext, username);
            return null;
        }
        routingContext.fail(ex);
        return null;
    }

    private void handleInvalidLoginRequest(String tenantId, String state, Response response, RequestContext requestContext,
                                           RoutingContext routingContext, String username) {
        redirectOnInvalidLoginRequestFailures(tenantId, state, response, requestContext, routingContext, username);
        // This runs after the fallback prompt has finished, because the prompt is joined. If no
        // authentication request is returned, the response ends with 500. A failed routing context
        // is left to its failure handler.
        if (!routingContext.failed()) {
            response.end(routingContext);
        }
    }

    private boolean isAuthenticationFailure(Throwable innerCause) {
        if (innerCause instanceof AccessDeniedException) {
            DenyReasonCode denyReasonCode = ((AccessDeniedException) innerCause).getDenyReasonCode();
            // Any other deny reason returns false; unless the direct cause is one of the
            // invalid-request exceptions, this ends in routingContext.fail.
            return denyReasonCode == DenyReasonCode.AUTH_FAILED || denyReasonCode == DenyReasonCode.USER_NOT_FOUND;
        }
        return false;
    }

    private void redirectOnInvalidLoginRequestFailures(String tenantId, String state, Response response, RequestContext requestContext, RoutingContext routingContext, String username) {
        // join blocks the calling thread until the fallback prompt completes, so the response is
        // fully set before handleInvalidLoginRequest decides whether to end it.
        loginEventService.processFallbackAuthPrompt(tenantId, requestContext, state)
                .thenAccept(loginResponse -> loginResponse.getAuthenticationRequest()
                        .map(authenticationRequest -> {
                            try {
                                // The location is the returned authentication URI with error and
                                // username appended as query parameters; when no authentication
                                // request is present the map is skipped and the status stays 500.
                                response.status(jakarta.ws.rs.core.Response.Status.FOUND)
                                        .location(new URIBuilder(authenticationRequest.getAuthenticationUri())
                                                .addParameter(QUERY_PARAM_ERROR, GENERIC_ERROR_MESSAGE)
                                                .addParameter(QUERY_PARAM_USERNAME, username)
                                                .build()
                                        );
                            } catch (URISyntaxException e) {
                                logger.error("Failed to construct redirect URI for authentication request: {}", e.getMessage(), e);
                                // After failing the routing context the response is still returned
                                // but is not ended.
                                routingContext.fail(e);
                            }
                            return response;
                        })
                )
                .join();
    }

    private void redirectOnAuthenticationFailures(IdentityProvider identityProvider, String tenantId, String state, Response response, RoutingContext routingContext, String username) {
        try {
            // Only an LDAP provider with an embedded profile gets a 302; any other provider falls
            // through, and the response is ended with the initial 500.
            if (identityProvider.getIdpType() == IdpType.LDAP && identityProvider.getIdpEmbeddedProfile() != null) {
                // The redirect adds tenant, state, username and the generic error, in that order,
                // to the profile's authentication URL, and URIBuilder keeps any query that URL
                // already has.
                response.status(jakarta.ws.rs.core.Response.Status.FOUND)
                        .location(new URIBuilder(identityProvider.getIdpEmbeddedProfile().getAuthenticationUrl())
                                .addParameter(QUERY_PARAM_TENANT, tenantId)
                                .addParameter(QUERY_PARAM_STATE, state)
                                .addParameter(QUERY_PARAM_USERNAME, username)
                                .addParameter(QUERY_PARAM_ERROR, GENERIC_ERROR_MESSAGE)
                                .build()
                        );
            }
        } catch (Exception e) {
            // Any exception thrown while building the redirect fails the routing context, not only
            // URISyntaxException, and the method then returns before the response is ended.
            logger.error("Failed to construct redirect URI for tenant {}: {}", tenantId, e.getMessage(), e);
            routingContext.fail(e);
            return;
        }
        // The response is ended on every path except after a URI build failure has failed the
        // routing context.
        response.end(routingContext);
    }
}
