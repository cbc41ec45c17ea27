/*
 * Contract for recording membership change-event entries of one resource type for a set of source
 * ids within a tenant.
 */
package com.vmware.vidm.usergroup.service;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import java.util.Set;
import java.util.concurrent.CompletableFuture;

public interface ResourceChangeEventLogService {

  CompletableFuture<Void> createMembershipResourceChangeEventEntriesForGivenResourceType(String tenantId,
      ProvisioningResourceType resourceType, Set<Long> wsSourceIdSet);

}
