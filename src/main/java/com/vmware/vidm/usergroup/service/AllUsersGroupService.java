/*
 * Declares an asynchronous switch that turns a tenant's all-users group on or off.
 */
package com.vmware.vidm.usergroup.service;

import java.util.concurrent.CompletableFuture;

public interface AllUsersGroupService {
    CompletableFuture<Void> toggleAllUsersGroup(String tenantId, boolean enable);
}
