/*
 * Carries what the login UI learned about a user during one request: a fixed tenant id and context
 * id, plus an optional domain, typed identifier and resolved user. Callers build it with the
 * constructor and then chain the with-methods before handing it to an AuthUserInputConsumer. Each
 * with-method changes this instance and returns it.
 */
package com.vmware.vidm.auth.common;

import com.vmware.vidm.auth.common.user.User;

import java.util.Optional;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Holds the result of processing user input on the login UI.
 *
 */
@ParametersAreNonnullByDefault
public class AuthUserInputResult {
   private String tenantId;
   private String contextId;
   /**
    * The three optional parts start empty, so their getters return an empty Optional rather than
    * null when the matching with-method was never called.
    */
   private Optional<String> domainName = Optional.empty();
   private Optional<UserIdentifier> userIdentifierInput = Optional.empty();
   private Optional<User> user = Optional.empty();

   /**
    * Constructor of class <code>AuthUserInputResult</code>
    *
    * @param tenantId
    *           ID of the tenant of the user
    * @param contextId
    *           Context id of the login request.
    */
   public AuthUserInputResult(String tenantId, String contextId) {
      this.tenantId = tenantId;
      this.contextId = contextId;
   }

   public String getTenantId() {
      return tenantId;
   }

   public String getContextId() {
      return contextId;
   }

   public Optional<String> getDomainName() {
      return domainName;
   }

   public Optional<UserIdentifier> getUserIdentifierInput() {
      return userIdentifierInput;
   }

   public Optional<User> getUser() {
      return user;
   }

   public AuthUserInputResult withDomainName(final String domainName) {
      // A null domain is stored as empty, so withDomainName(null) clears any domain set earlier.
      this.domainName = Optional.ofNullable(domainName);
      return this;
   }

   public AuthUserInputResult withUserIdentifierInput(final String userIdentifierAttributeName,
         final String userIdentifierInput) {
      // Optional.of wraps a newly built pair, so after this call the identifier is always present,
      // even if either argument is null.
      this.userIdentifierInput = Optional.of(new UserIdentifier(userIdentifierAttributeName, userIdentifierInput));
      return this;
   }

   public AuthUserInputResult withUser(final User user) {
      this.user = Optional.ofNullable(user);
      return this;
   }

   /**
    * Pairs the attribute the tenant matches users on with the raw text the user typed for it.
    */
   public static class UserIdentifier {
      private String userIdentifierAttribute;
      private String userIdentifierInput;

      public UserIdentifier(String userIdentifierAttribute, String userIdentifierInput) {
         this.userIdentifierAttribute = userIdentifierAttribute;
         this.userIdentifierInput = userIdentifierInput;
      }

      public String getUserIdentifierAttribute() {
         return userIdentifierAttribute;
      }

      public String getUserIdentifierInput() {
         return userIdentifierInput;
      }
   }
}
