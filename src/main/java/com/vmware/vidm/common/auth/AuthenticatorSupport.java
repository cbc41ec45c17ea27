/*
 * Declares five asynchronous operations on authenticators: register, unregister, get, update and
 * list. Each takes an AuthenticatorRequest holding user, tenant, nonce and optional maps, and
 * completes its CompletableFuture with an AuthenticatorOperationResponse.
 */
package com.vmware.vidm.common.auth;

import com.vmware.vidm.common.auth.model.AuthenticatorOperationResponse;
import com.vmware.vidm.common.auth.model.AuthenticatorRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Generic interface which will have common functions like register, unregister, update
 */
public interface AuthenticatorSupport {

    /**
     * The same request type serves all five operations, so which of its optional maps are filled
     * depends on the operation being called.
     */
    CompletableFuture<AuthenticatorOperationResponse> registerAuthenticator(AuthenticatorRequest authRequest);

    CompletableFuture<AuthenticatorOperationResponse> unregisterAuthenticator(AuthenticatorRequest authRequest);

    CompletableFuture<AuthenticatorOperationResponse> getAuthenticator(AuthenticatorRequest authRequest);

    CompletableFuture<AuthenticatorOperationResponse> updateAuthenticator(AuthenticatorRequest authRequest);

    CompletableFuture<AuthenticatorOperationResponse> listAuthenticators(AuthenticatorRequest authRequest);

}
