package com.vmware.vidm.common.http.client;

import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.net.URI;
import java.util.concurrent.CompletableFuture;

public interface HttpClient {

   /**
    * Provides a WebTarget pointing to base url. Can be used
    * for common HTTP operations like get,post,put and delete of an url.
    * In case of top level url, calling {@link WebTarget#request()} provides a {@link Request} that can be executed
    * in blocking or asynchronous manner.
    * Provided api provides methods to add common operations
    * like setting host, port, query parts, url path in a string interpolated way.
    * @param url fully qualified url from where you can access the resource
    * @return WebTarget instance to add various parts of the url.
    */
   public default WebTarget target(String url) {
      return new WebTarget(url, this);
   }

   /**
    * Builds from an already parsed URI rather than from a path string, so its scheme, host and
    * port are kept.
    */
   public default WebTarget target(URI uri) {
      return new WebTarget(uri, this);
   }

   /**
    * Request.execute calls this only after the auth provider's header is in place. It then runs
    * its own 401/403 hook and status check on the result.
    */
   public CompletableFuture<Response> execute(Request request) throws HttpException;

   public void close();

   public Request aRequest(URI uri);

   /**
    * Request schedules its auth, failure hook and status stages on this executor.
    */
   public ContextPassingExecutor getExecutor();

   /**
    * Checks whether current client implementation forwards thread local context
    * or not. If true, then {@link Request#withContextForwardingEnabled(boolean)}
    * can be used to forward context information to REST call.
    */
   public default boolean isContextForwardingEnabled() {
      return false;
   }
}
