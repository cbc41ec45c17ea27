package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.OAuth2Token;
import com.vmware.vidm.accesscontrol.model.TokenRequest;

import java.util.concurrent.CompletableFuture;

/**
 * Single-method contract; the token arrives through the returned future.
 */
public interface TokenGranter {
    /**
     * Grant token to the client in the token request
     */
    CompletableFuture<OAuth2Token> grant(final TokenRequest request);
}
