/*
 * Decides where a landing request goes: to a destination resolved from the request's auth token,
 * or to the federation login endpoint.
 */
package com.vmware.vidm.federation;

import com.vmware.vidm.federation.login.DestinationResolver;
import com.vmware.vidm.federation.login.context.RequestContext;

import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LandingService {
    private static final String LOGIN_ENDPOINT = "/federation/auth/login";

    private DestinationResolver destinationResolver;

    @Autowired
    public LandingService(DestinationResolver destinationResolver) {
        this.destinationResolver = destinationResolver;
    }

    public CompletableFuture<URI> resolveDestinationOrLogin(
            String tenantId, RequestContext requestContext) {
        // With a token, the resolver's future is returned as it is. Without one, an already
        // completed future holds the relative URI /federation/auth/login, so both paths hand the
        // caller a future.
        return requestContext.
                getAuthToken()
                .map(authToken -> destinationResolver.resolveDestinationFromToken(tenantId,
                        requestContext, authToken))
                .orElseGet(() -> CompletableFuture.completedFuture(UriBuilder.fromPath(LOGIN_ENDPOINT).build()));
    }
}
