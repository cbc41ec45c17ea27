package com.vmware.vidm.common.http.client;

import jakarta.annotation.Nullable;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

/**
 * Gives the "Basic" authorization value made of the credentials, or none when there are no
 * credentials.
 */
public class BasicAuthProvider implements AuthProvider {

   private static final String BASIC_PREFIX = "Basic ";

   @Nullable
   private final BasicCredentials credentials;

   public BasicAuthProvider(@Nullable BasicCredentials credentials) {
      this.credentials = credentials;
   }

   @Override
   public CompletableFuture<Optional<String>> getAuthorization(@Nullable String... authorizationHints) {
      if (credentials == null || credentials.getUserName() == null) {
         return CompletableFuture.completedFuture(Optional.empty());
      }
      // user:password, Base64 of its UTF-8 bytes (RFC 7617)
      final String userPass = credentials.getUserName() + ':'
            + (credentials.getPassword() == null ? "" : credentials.getPassword());
      return CompletableFuture.completedFuture(Optional.of(
            BASIC_PREFIX + Base64.getEncoder().encodeToString(userPass.getBytes(StandardCharsets.UTF_8))));
   }
}
