package com.vmware.vidm.federation.logout;

import com.vmware.vidm.common.auth.token.AuthToken;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.login.context.AbsoluteUriFactory;

import java.net.URI;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Logs out one auth token. The idp is null when no active IdP matches the token's third-party auth
 * types.
 */
public interface LogoutProcessor {

    /**
     * @param authToken the auth token going to be invalidated
     * @param absoluteUriFactory for constructing absolute uris
     * @param idp the idp for which auth token is issued. Can be null.
     * @param destination destination to redirect to after logout
     */
    CompletableFuture<LogoutResponse> processLogout(String tenantId,
        AuthToken authToken,
        AbsoluteUriFactory absoluteUriFactory,
        IdentityProvider idp,
        Optional<URI> destination);

}
