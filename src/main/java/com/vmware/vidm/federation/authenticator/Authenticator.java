package com.vmware.vidm.federation.authenticator;

import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.login.context.AuthenticationContext;
import com.vmware.vidm.federation.login.context.LoginContext;

import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface to be implemented by the various Authenticators.
 */
public interface Authenticator {

    /**
     * Generates an Authentication request.
     *
     * @return CompletableFuture&lt;AuthenticationRequest&gt;
     */
    CompletableFuture<AuthenticationRequest> generateRequest(
            LoginContext loginContext, Optional<IdentityProvider> idp, UUID authStateId);

    /**
     * Processes the login response and determines the authentication status from it.
     *
     * @return CompletableFuture&lt;AuthenticationResponse&gt;
     */
    CompletableFuture<AuthenticationResponse> processResponse(
            LoginContext loginContext, Optional<AuthenticationContext> idp, String response);

}
