package com.vmware.vidm.usergroup.service.provisioning;

import com.vmware.vidm.usergroup.model.Pagination;
import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;
import com.vmware.vidm.usergroup.model.business.ProvisioningStateDetails;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Service for managing provisioning states.
 */
public interface ProvisioningStateService {
   /**
    * Retrieves a list of resources of a specific type for the given provisioning config.
    * @param tenantId the identifier of the tenant.
    * @param provisioningConfigId the identifier of the provisioning config.
    * @param resourceType the type of the resource to fetch: users or group resources.
    * @param provisioningStateId the identifier of the provisioning state.
    * @param userAsGroupProvisioningStateId the identifier of the user as group provisioning state. Only applicable to fetch group's user
    *       provisioning states.
    * @param groupProvisioningStateId the identifier of the group provisioning state. Only applicable to fetch group's user provisioning
    *       states.
    * @param pagination the pagination parameters: page size and page number.
    */
   CompletableFuture<List<ProvisioningStateDetails>> get(
         String tenantId,
         UUID provisioningConfigId,
         ProvisioningResourceType resourceType,
         Optional<UUID> provisioningStateId,
         Optional<UUID> userAsGroupProvisioningStateId,
         Optional<UUID> groupProvisioningStateId,
         Pagination pagination);

   /**
    * Resets the provisioning states with non-retriable error(s).
    * @param tenantId the identifier of the tenant.
    * @param configId the identifier of the provisioning config.
    * @param provStateInternalIdsOpt the optional identifiers of the provisioning states.
    */
   CompletableFuture<Void> resetNonRetryableProvisioningStateErrors(
         String tenantId,
         UUID configId,
         Optional<List<Long>> provStateInternalIdsOpt);
}
