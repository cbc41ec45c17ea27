/*
 * Builds a URI fluently by mutating one UriBuilder, seeded from a string or a URI, with each
 * method returning this same target for chaining. request() builds the current URI and asks the
 * HttpClient for a Request bound to it.
 */
package com.vmware.vidm.common.http.client;

import jakarta.annotation.Nonnull;
import jakarta.ws.rs.core.UriBuilder;

import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * Provides a fluent api for a base url.
 * During execution, constructs the actual
 * uri for a resource and returns a request associated
 * with that uri.
 */
public class WebTarget {

   private HttpClient httpClient;
   private UriBuilder urlBuilder;

   WebTarget(String path, HttpClient httpClient) {
      this.urlBuilder = UriBuilder.fromPath(path);
      this.httpClient = httpClient;
   }

   WebTarget(URI uri, HttpClient httpClient) {
      this.urlBuilder = UriBuilder.fromUri(uri);
      this.httpClient = httpClient;
   }

   public WebTarget port(final int port) {
      urlBuilder.port(port);
      return this;
   }

   public WebTarget host(@Nonnull final String host) {
      urlBuilder.host(host);
      return this;
   }

   public WebTarget scheme(@Nonnull final String scheme) {
      urlBuilder.scheme(scheme);
      return this;
   }

   public WebTarget queryParam(@Nonnull final String query, String... values) {
      // The Object[] cast passes the values as the varargs array itself, so queryParam("a", "1",
      // "2") adds a=1&a=2.
      urlBuilder.queryParam(query, (Object[]) values);
      return this;
   }

   public WebTarget queryParam(@Nonnull final Map<String, List<String>> queryParams) {
      // Flattens the map into one query entry per value. For example, {"a": ["1", "2"]} adds a=1
      // and a=2.
      queryParams.forEach((key, values) -> values.forEach(value -> urlBuilder.queryParam(key, value)));
      return this;
   }

   public WebTarget fragment(@Nonnull final String fragment) {
      urlBuilder.fragment(fragment);
      return this;
   }

   public WebTarget path(@Nonnull final String path) {
      urlBuilder.path(path);
      return this;
   }

   public WebTarget resolveTemplate(@Nonnull final String name, @Nonnull final Object value) {
      urlBuilder.resolveTemplate(name, value);
      return this;
   }

   public WebTarget resolveTemplates(@Nonnull final Map<String, Object> templateValues) {
      urlBuilder.resolveTemplates(templateValues);
      return this;
   }
   
   public Request request() {
      // Each call builds a fresh URI from the builder's current state, so later changes to this
      // target do not affect requests already created. Under JAX-RS UriBuilder rules, template
      // parameters left unresolved make build throw IllegalArgumentException.
      return httpClient.aRequest(urlBuilder.build());
   }
}
