/*
 * Routes each SCIM user and group query to the ScimOperations implementation chosen for the tenant
 * named in the call, and is marked primary so injection points asking for ScimOperations receive
 * this delegate. Every method first resolves the tenant's source asynchronously through
 * UserGroupSourceProvider, then calls the same method on that source with the arguments unchanged.
 * The returned future completes with the source's result, or exceptionally if either the lookup or
 * the delegated call fails.
 */
package com.vmware.vidm.accesscontrol.gateway;

import com.vmware.vidm.accesscontrol.operations.usergroup.ScimGroups;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimOperations;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUser;
import com.vmware.vidm.accesscontrol.operations.usergroup.ScimUsers;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Primary;
import org.springframework.stereotype.Component;

/**
 * Provides delegate methods for ScimOperations
 */
@Primary
@Component
public class ScimOperationsDelegate extends ScimOperations {

   /**
    * Resolves the per-tenant source on every call; nothing is cached in this class.
    */
   private final UserGroupSourceProvider userGroupSourceProvider;
   
   @Autowired
   public ScimOperationsDelegate(UserGroupSourceProvider userGroupSourceProvider) {
      this.userGroupSourceProvider = userGroupSourceProvider;
   }

   @Override
   public CompletableFuture<ScimUser> getScimUserInfo(String tenantId, UUID userId,
         List<String> attributes) {
      // thenCompose flattens the source's future, so callers get a CompletableFuture of ScimUser
      // rather than a future nested inside another future.
      return userGroupSourceProvider.getUserGroupSourceForTenant(tenantId).thenCompose(
            scimOperations -> {
               return scimOperations.getScimUserInfo(tenantId, userId, attributes);
            });
   }

   @Override
   public CompletableFuture<ScimUsers> getScimUserInfo(String tenantId,
         String userName, @Nullable String domain, List<String> attributes) {
      // A null domain is forwarded as is; how it narrows the user-name search is left to the
      // resolved source.
      return userGroupSourceProvider.getUserGroupSourceForTenant(tenantId).thenCompose(
            scimOperations -> {
               return scimOperations.getScimUserInfo(tenantId, userName, domain, attributes);
            });
   }

   @Override
   public CompletableFuture<ScimUsers> getScimUserInfo(String tenantId,
         String userName, @Nullable String domain, List<String> attributes, List<String> customSchemaExtensionTypes) {
      // Same lookup as the previous overload, additionally forwarding the custom schema extension
      // types to the source.
      return userGroupSourceProvider.getUserGroupSourceForTenant(tenantId).thenCompose(
            scimOperations -> {
               return scimOperations.getScimUserInfo(tenantId, userName, domain, attributes,
                     customSchemaExtensionTypes);
            });
   }

   @Override
   public CompletableFuture<ScimUsers> getUsersByIds(String tenantId, List<String> ids) {
      // The ids list is passed through untouched, so handling of an empty or duplicate-filled list
      // rests with the resolved source.
      return userGroupSourceProvider.getUserGroupSourceForTenant(tenantId).thenCompose(
            scimOperations -> {
               return scimOperations.getUsersByIds(tenantId, ids);
            });
   }

   @Override
   public CompletableFuture<ScimGroups> getGroupsByIds(String tenantId, List<String> ids) {
      // Mirrors getUsersByIds, but for groups, returning the source's ScimGroups.
      return userGroupSourceProvider.getUserGroupSourceForTenant(tenantId).thenCompose(
            scimOperations -> {
               return scimOperations.getGroupsByIds(tenantId, ids);
            });
   }

   @Override
   public CompletableFuture<List<String>> getScimUserAttributes(@Nonnull String tenantId) {
      // Uses the same resolve-then-compose pattern, with an expression lambda that yields the
      // source's attribute-name list for the tenant.
      return userGroupSourceProvider.getUserGroupSourceForTenant(tenantId).thenCompose(
            scimOperations -> scimOperations.getScimUserAttributes(tenantId));
   }
}
