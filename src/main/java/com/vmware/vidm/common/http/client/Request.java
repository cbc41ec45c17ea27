/*
 * Holds one mutable, fluently built HTTP call and runs it asynchronously through the HttpClient it
 * was created with. execute first checks that a method is set, then optionally adds context and
 * resolves the Authorization header from the AuthProvider. It then hands this same object to the
 * client, lets the provider react to a 401 or 403, and finally rejects non-2xx statuses unless
 * exceptions are disabled. The verb helpers set the method (and body) on this instance before
 * calling execute, the typed variants deserialize the response, and the Now variants block and
 * rethrow the underlying runtime failure.
 */
package com.vmware.vidm.common.http.client;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.http.client.exception.HttpServerExceptionFactory;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.HttpHeaders;
import jakarta.ws.rs.core.MultivaluedHashMap;
import jakarta.ws.rs.core.MultivaluedMap;

import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

public abstract class Request {

   public static final String AUTHORIZATION_HEADER = HttpHeaders.AUTHORIZATION;
   public static long DEFAULT_REQUEST_TIMEOUT_IN_MILLIS = TimeUnit.SECONDS.toMillis(20);

   private HttpClient httpClient;
   private URI uri;
   private HttpMethod httpMethod;
   private Object body;
   private MultivaluedMap<String, String> headers;
   /**
    * Stays 0 unless withTimeout is called; in this class it is only handed out through getTimeout.
    */
   private long timeout;
   private boolean retryEnabled;
   private AuthProvider authProvider;
   /**
    * Passed as is to AuthProvider.getAuthorization, so it is null when withAuthHints was never
    * called.
    */
   private String[] authHints;
   /**
    * While true, verify turns any status outside the 2xx family into an exception instead of a
    * normal result.
    */
   private boolean exceptionsEnabled = true;
   private boolean forwardContext = false;
   /**
    * Null until withBodySerializer is called.
    */
   private Function<Object, byte[]> bodySerializer;

   protected Request(@Nonnull final URI uri, @Nonnull final HttpClient httpClient) {
      this.uri = uri;
      this.httpClient = httpClient;
      // Starts empty; every withHeader variant appends to this one map, and the client reads it
      // back through getHeaders.
      this.headers = new MultivaluedHashMap<>();
   }

   /**
    * If provided, HttpClient will invoke the auth provider to get authorization value
    * for header "Authorization".
    * Results of the auth provider blocks future of http client until completed.
    */
   public Request withAuthProvider(@Nonnull final AuthProvider authProvider) {
      this.authProvider = authProvider;
      return this;
   }

   public Request withAuthHints(String... hints) {
      // Replaces any previously set hints rather than adding to them.
      this.authHints = hints;
      return this;
   }

   /**
    * In case of error client raises exception. Disabling exception will make request execution
    * resolve to valid response.
    */
   public Request withExceptionsDisabled() {
      this.exceptionsEnabled = false;
      return this;
   }

   /**
    * Use this method to specify whether current context is to be forwarded
    * to the REST request.
    * Note that though this interface allows comprehensive support,
    * but implementing classes might choose to support only specific types of context.
    * @param isContextForwardingEnabled specifies whether to enable/disable context forwarding
    * @return current object to chain more directives.
    */
   public Request withContextForwardingEnabled(final boolean isContextForwardingEnabled) {
      this.forwardContext  = isContextForwardingEnabled;
      return this;
   }

   public Request withAuthorization(String authorization) {
      // Appends a value, so a second call leaves two Authorization values; only the AuthProvider
      // path in ensureAuthHeaderIfNeeded clears old entries first.
      return withHeader(AUTHORIZATION_HEADER, authorization);
   }

   public Request withHttpMethod(HttpMethod httpMethod) {
      this.httpMethod = httpMethod;
      return this;
   }

   public Request withBody(@Nonnull final Object body) {
      this.body = body;
      return this;
   }

   /**
    * Serializes object when it is being written to output stream.
    * Needs to be set before producing any output.
    * @param serializer serializer
    */
   public Request withBodySerializer(@Nonnull final Function<Object, byte[]> serializer) {
       this.bodySerializer = serializer;
       return this;
   }

   /**
    * Use {@link #withBody(Object)} instead, pass java String instead of raw (byte encoded) string.
    */
   @Deprecated
   public Request withRawBody(@Nonnull final String rawBody) {
      return withBody(rawBody);
   }

   public abstract Request withFormAttribute(@Nonnull String name, @Nonnull String... values);

   public Request withHeader(@Nonnull final String name, @Nonnull final String value) {
      return withHeader(name, Arrays.asList(value));
   }

   public Request withHeader(@Nonnull final String name, @Nonnull final String... values) {
      return withHeader(name, Arrays.asList(values));
   }

   public Request withContentType(String type) {
      return withHeader(HttpHeaders.CONTENT_TYPE, type);
   }

   public Request withAccept(String type) {
      return withHeader(HttpHeaders.ACCEPT, type);
   }

   public Request withTimeout(long timeout) {
      this.timeout = timeout;
      return this;
   }

   public Request withHeader(@Nonnull final String name, @Nonnull final List<String> values) {
      // addAll keeps existing values under the same name, so calling withAccept twice gives the
      // Accept header two values.
      headers.addAll(name, values);
      return this;
   }

   public Request enableRetry() {
      this.retryEnabled = true;
      return this;
   }

   public Request disableRetry() {
      this.retryEnabled = false;
      return this;
   }

   @Nonnull
   public URI getUri() {
      return uri;
   }

   @Nonnull
   public HttpMethod getHttpMethod() {
      return httpMethod;
   }

   public Optional<Object> getBody() {
      // Empty when no body was set, for example on a plain get().
      return Optional.ofNullable(body);
   }

   /**
    * Get serializer for {@link Request}
    */
   public Function<Object, byte[]> getBodySerializer() {
      return bodySerializer;
   }

   @Nonnull
   public MultivaluedMap<String, String> getHeaders() {
      return headers;
   }

   public long getTimeout() {
      return timeout;
   }

   public boolean isRetryEnabled() {
      return retryEnabled;
   }

   public Response executeNow() {
      return block(execute());
   }

   public CompletableFuture<Response> execute() {

      // Checked before context or auth work starts, so a missing method fails on the calling
      // thread instead of inside the returned future.
      if (httpMethod == null) {
         throw new IllegalStateException("Must provide HttpMethod.");
      }

      if (forwardContext) {
         // Runs on the calling thread before any async stage, so it sees that thread's context
         // rather than an executor thread's.
         addContext();
      }

      // The client call starts only after the auth future completes, so a provider-supplied header
      // is in place when the client reads this request. Both compose stages run on the client's
      // executor. An exception thrown by httpClient.execute inside the lambda completes the
      // returned future exceptionally instead of escaping to the caller.
      return ensureAuthHeaderIfNeeded()
            .thenComposeAsync(ignored -> httpClient
                  .execute(this)
                  .thenComposeAsync(this::handleUnAuthorizedResultIfPresent, httpClient.getExecutor())
                  .thenApply(this::verify)
                  , httpClient.getExecutor()
            );
   }
   /**
    * Adds the current context to the request. Invoked by {@link #execute()}
    * when context forwarding is enabled through {@link #withContextForwardingEnabled(boolean)}.
    */
   protected abstract void addContext();

   public Response getNow() {
      return block(get());
   }

   public CompletableFuture<Response> get() {
      // Sets the method on this object itself, so a later put() or post() on the same Request
      // overwrites it.
      return withHttpMethod(HttpMethod.GET).execute();
   }

   public <T> T getNow(Class<T> type) {
      return block(get(type));
   }

   public <T> CompletableFuture<T> get(Class<T> type) {
      // A failed deserialization surfaces as the exception built by adapt, not as the raw runtime
      // exception.
      return get().thenApply(response -> adapt(response, type));
   }

   public Response putNow() {
      return block(put());
   }

   public CompletableFuture<Response> put() {
      return withHttpMethod(HttpMethod.PUT).execute();
   }

   public Response putNow(Object entity) {
      return block(put(entity));
   }

   public CompletableFuture<Response> put(Object entity) {
      // Stores the entity on this request, so it stays set for any later execution of the same
      // object.
      return withBody(entity).put();
   }

   public <T> T putNow(Class<T> type, Object entity) {
      return block(put(type, entity));
   }

   public <T> CompletableFuture<T> put(Class<T> type, Object entity) {
      return withBody(entity).put().thenApply(response -> adapt(response, type));
   }

   public Response postNow() {
      return block(post());
   }

   public CompletableFuture<Response> post() {
      return  withHttpMethod(HttpMethod.POST).execute();
   }

   public Response postNow(Object entity) {
      return block(post(entity));
   }

   public CompletableFuture<Response> post(Object entity) {
      // Goes through the typed variant with Response.class, so the result comes from
      // response.deserialize(Response.class) via adapt.
      return post(Response.class, entity);
   }

   public <T> T postNow(Class<T> type) {
      return block(post(type));
   }

   public <T> CompletableFuture<T> post(Class<T> type) {
      return post().thenApply(response -> adapt(response, type));
   }

   public <T> T postNow(Class<T> type, Object entity) {
      return block(post(type, entity));
   }

   public <T> CompletableFuture<T> post(Class<T> type, Object entity) {
      return withBody(entity).post().thenApply(response -> adapt(response, type));
   }

   public Response deleteNow() {
      return block(delete());
   }

   public CompletableFuture<Response> delete() {
      return withHttpMethod(HttpMethod.DELETE).execute();
   }

   public Response deleteNow(Object entity) {
      return block(delete(entity));
   }

   public CompletableFuture<Response> delete(Object entity) {
      // Same route as post(Object): the response is passed through deserialize(Response.class).
      return delete(Response.class, entity);
   }

   public <T> T deleteNow(Class<T> type, Object entity) {
      return block(delete(type, entity));
   }

   public <T> CompletableFuture<T> delete(Class<T> type, Object entity) {
      return withBody(entity).delete().thenApply(response -> adapt(response, type));
   }

   public Response optionsNow() {
      return block(options());
   }

   public CompletableFuture<Response> options() {
      return withHttpMethod(HttpMethod.OPTIONS).execute();
   }

   public <T> T optionsNow(Class<T> type) {
      return block(options(type));
   }

   public <T> CompletableFuture<T> options(Class<T> type) {
      return options().thenApply(response -> adapt(response, type));
   }


   private <T> T adapt(Response response, Class<T> type) {
      try {
         // Any RuntimeException from deserialize is wrapped by HttpServerExceptionFactory together
         // with the response, so callers keep the status and body for diagnosis.
         return response.deserialize(type);
      } catch (RuntimeException e) {
         throw HttpServerExceptionFactory.aHttpServerException(response, e);
      }
   }

   private Response verify(Response response) {
      if (exceptionsEnabled) {
         // Compares status families instead of single codes. For example, 204 is SUCCESSFUL and
         // passes, while 302 (REDIRECTION) or 404 (CLIENT_ERROR) is thrown.
         if (!jakarta.ws.rs.core.Response.Status.Family.SUCCESSFUL.equals(
               jakarta.ws.rs.core.Response.Status.Family.familyOf(response.getStatus()))) {
            throw HttpServerExceptionFactory.aHttpServerException(response);
         }
      }
      return response;
   }

   private <T> T block(CompletableFuture<T> future) {
      try {
         // CompletableFuture.get reports a stage failure as an ExecutionException whose cause is
         // the original exception. Unwrapping a runtime cause lets the Now methods throw the same
         // HttpServerException that verify or adapt raised. Interruption and checked causes are
         // wrapped in a plain RuntimeException.
         return future.get();
      } catch (InterruptedException e) {
         throw new RuntimeException(e);
      } catch (ExecutionException e) {
         Throwable cause = e.getCause();
         if (cause != null && cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
         }
         throw new RuntimeException(e);
      }
   }

   private CompletableFuture<Void> ensureAuthHeaderIfNeeded() {
      if (authProvider == null) {
         // No provider means nothing to wait for, so execute moves straight on to the client call
         // with whatever headers were set by hand.
         return CompletableFutures.COMPLETED_VOID_FUTURE;
      }

      // If the provider returns an empty Optional, the headers stay untouched and any manually set
      // Authorization value is sent. If it returns a value, every key equal to Authorization
      // ignoring case is removed first. For example, a header set as "authorization" is dropped,
      // leaving exactly one Authorization entry with the provider's value.
      return authProvider.getAuthorization(authHints)
            .thenAccept(auth -> auth.ifPresent(value -> {
               headers.keySet().removeIf(AUTHORIZATION_HEADER::equalsIgnoreCase);
               withAuthorization(value);
            }));
   }

   public boolean isAuthorizationHeaderPresent() {
      // True only when a key matches Authorization ignoring case and its value list is non-empty;
      // an entry holding an empty list does not count.
      return headers.entrySet().stream()
            .filter(entry -> AUTHORIZATION_HEADER.equalsIgnoreCase(entry.getKey()) && !entry.getValue().isEmpty())
            .findFirst()
            .isPresent();
   }

   private CompletableFuture<Response> handleUnAuthorizedResultIfPresent(Response response) {
      // The provider hook fires only for 401 or 403 and only when a provider is set. The chain
      // waits for onAuthFailure and then passes the same response on to verify. If that future
      // fails, the failure replaces the response. This method never resends the request.
      if (response != null &&
            (response.getStatus() == jakarta.ws.rs.core.Response.Status.UNAUTHORIZED.getStatusCode() ||
            response.getStatus() == jakarta.ws.rs.core.Response.Status.FORBIDDEN.getStatusCode()) &&
            authProvider != null) {
         return authProvider.onAuthFailure(response).thenApply(ignored -> response);
      }
      return CompletableFuture.completedFuture(response);
   }
}
