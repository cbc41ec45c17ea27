/*
 * Finishes a logout by removing the HZN session cookie through LogoutRenderer, then either
 * redirects with 302 to the logout response's redirect URI or renders the logout page.
 */
package com.vmware.vidm.federation.resource.util;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.ui.LogoutRenderer;
import com.vmware.vidm.federation.logout.LogoutResponse;

import io.vertx.ext.web.RoutingContext;

import jakarta.ws.rs.core.Response;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LogoutHandler {
    /**
     * Holds the same value as LoginResponseHandler.SESSION_COOKIE_NAME; logout clears the cookie
     * that login sets only while the two stay equal.
     */
    public static final String SESSION_COOKIE_NAME = "HZN";
    @Autowired
    private LogoutRenderer logoutRenderer;
    public CompletableFuture<Void> handle(RoutingContext routingContext, LogoutResponse logoutResponse) {
        // The cookie is removed before branching, so both the redirect and the rendered page clear
        // it.
        logoutRenderer.removeCookie(routingContext, SESSION_COOKIE_NAME);

        Optional<URI> redirectUri = logoutResponse.getRedirectUri();
        if (redirectUri.isPresent()) {
            com.vmware.vidm.common.vertx.Response.create().status(Response.Status.FOUND)
                    .location(redirectUri.get())
                    .end(routingContext);
            return CompletableFutures.COMPLETED_VOID_FUTURE;
        }
        // Used only when no redirect URI is present; the renderer's future is returned as is.
        return logoutRenderer.render(routingContext);
    }
}
