/*
 * Contract for pre-provisioned groups of a tenant: upserting a batch, listing them per domain for
 * one directory, and deleting a batch by domain and name.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.Group;
import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;

import java.util.List;
import java.util.concurrent.CompletableFuture;

public interface PreProvisionedGroupService {
    CompletableFuture<Void> createOrUpdatePreProvisionedGroups(String tenantId, List<Group> groups);
    CompletableFuture<List<PreProvisionedGroups>> getAllPreProvisionedGroups(String tenantId, Integer directoryInternalId);
    CompletableFuture<Void> deletePreProvisionedGroups(String tenantId, List<Group> groups);
}
