package com.vmware.vidm.common.http.client;

import com.vmware.vidm.common.async.CompletableFutures;

import jakarta.annotation.Nullable;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Use to provider authorization headers while using {@link HttpClient}.
 * If provided, the returned authorization will automatically be added
 * as the value of header "Authorization". AuthProvider also provides
 * hook to handle if server respond with auth failure error, in case one
 * wants to explicitly handle or mark the current token as invalid. However
 * it is limited to {@link Request} that requested auth token using
 * {@link AuthProvider}. It doesn't account for requests that use
 * Authorization header directly.
 */
@FunctionalInterface
public interface AuthProvider {

   /**
    * Invoked before every individual request that has this auth provider set.
    * If the optional value is not preset then authorization header
    * won't be added to request.
    * Implementation can use authorization hints to provide back
    * right kind of authorization, for e.g. it can provide different
    * oauth token, base64 encoded token etc.
    * @param authorizationHints used to determine type of authorization to provide.
    * @return authorization value
    */
   CompletableFuture<Optional<String>> getAuthorization(@Nullable String... authorizationHints);

   /**
    * Invoked when request auth fails with HTTP response code 401 (Not Authorized)
    * or 403(Forbidden)
    * @param response returned by server on request
    * @return handle to wait on the operation.
    */
   default CompletableFuture<Void> onAuthFailure(final Response response) {
      // Default does nothing and completes at once, so implementing getAuthorization alone is
      // enough. Request waits on this future before its status check runs, so a 401 or 403 still
      // fails the request afterwards unless exceptions were disabled on it.
      return CompletableFutures.COMPLETED_VOID_FUTURE;
   }
}
