package com.vmware.vidm.common.http.client;

import jakarta.annotation.Nullable;

/**
 * Cookie set by a server response.
 */
public class Cookie {

   private final String name;
   private final String value;
   private final String domain;
   private final String path;
   /**
    * Seconds; Long.MIN_VALUE when the cookie carries no Max-Age.
    */
   private final long maxAge;

   public Cookie(String name, String value, @Nullable String domain, @Nullable String path, long maxAge) {
      this.name = name;
      this.value = value;
      this.domain = domain;
      this.path = path;
      this.maxAge = maxAge;
   }

   public String getName() {
      return name;
   }

   public String getValue() {
      return value;
   }

   @Nullable
   public String getDomain() {
      return domain;
   }

   @Nullable
   public String getPath() {
      return path;
   }

   public long getMaxAge() {
      return maxAge;
   }

   @Override
   public String toString() {
      // The value is left out, as it often holds a session or token.
      return "Cookie{name='" + name + "', domain='" + domain + "', path='" + path + "', maxAge=" + maxAge + '}';
   }
}
