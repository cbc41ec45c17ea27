/*
 * Hook contract for entity changes: the pre methods and the bulk methods return futures, so an
 * implementation can do asynchronous work and report failure through the future, most
 * single-entity post methods return the entity, and tenant-wide events take only a tenant id.
 */
package com.vmware.vidm.usergroup.service.listener;

import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.User;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

public interface EntityOperationListener {

    User postUserCreate(User user);

    User postUserUpdate(User user);

    /**
     * In the shown implementations this future either completes with the same User passed in or
     * fails with an EntityOperationListenerException.
     */
    CompletableFuture<User> preUserDelete(User user);

    User postUserDelete(User user);

    CompletableFuture<User> preUserDeactivate(User user);

    CompletableFuture<Group> preGroupDelete(Group group);

    Group postGroupCreate(Group group);

    Group postGroupUpdate(Group group);

    Group postGroupDelete(Group group);

    void postGroupMembershipUpdate(String tenantId, Long groupInternalId);

    CompletableFuture<Directory> preDirectoryDelete(Directory directory);

    CompletableFuture<Void> postDirectoryDelete(Directory directory);

    Directory postDirectoryCreate(Directory directory);

    Directory postDirectoryUpdate(Directory directory);

    void postAttributeAliasPersistChanges(String tenantId);

    CompletableFuture<List<UUID>> preBulkUsersDelete(String tenantId, List<UUID> ids);

    CompletableFuture<List<UUID>> preBulkGroupsDelete(String tenantId, List<UUID> ids);

    CompletableFuture<List<UUID>> postBulkUsersDelete(String tenantId, List<UUID> ids);

    CompletableFuture<List<UUID>> postBulkGroupsDelete(String tenantId, List<UUID> ids);

    CompletableFuture<Void> postTenantDeletion(String tenantId);

    void postCreateResourceChangeEventLogEntry(String tenantId);

    void postProvisioningStateErrorReset(String tenantId);

}
