package com.vmware.vidm.common.http.client;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.io.InputStream;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Response class representing server response.
 */
public abstract class Response {

   /**
    * Request.verify accepts only 2xx here, and 401/403 go to the auth provider's failure hook
    * first.
    */
   public abstract int getStatus();

   public abstract String getStatusMessage();

   /**
    * Raw string body of the response. Prefer not to use it directly, but
    * rather use {@link #deserialize(Class)}
    */
   @Deprecated
   @Nullable
   public abstract String getBody();

   @Nullable
   public abstract List<Cookie> getCookies();

   /**
    * Value of response header name, useful
    * when header value itself is single.
    */
   @Nullable
   public abstract String getHeader(@Nonnull final String name);

   /**
    * Use for headers that may repeat instead of getHeader, which suits single-valued headers.
    */
   public abstract List<String> getAllValues(@Nonnull final String name);
   public abstract Set<String> getHeaderNames();

   /**
    * Deserializes response to object of type.
    * Throws RuntimeException if unable to deserialize
    * to provided type.
    */
   public abstract <T> T deserialize(Class<T> type);

   /**
    * Lets the caller parse the body stream directly.
    */
   public abstract <T> T deserialize(Function<InputStream, T> deserializer);

   /**
    * Request associated with this response.
    */
   @Nullable
   public abstract Request getRequest();

   /**
    * Use {@link #deserialize(Class)} instead.
    */
   @Deprecated
   public <T> T deseralize(Class<T> type) {
      // Kept for callers of the misspelled name; only delegates.
      return deserialize(type);
   }

   public abstract HttpVersion getHttpVersion();
}
