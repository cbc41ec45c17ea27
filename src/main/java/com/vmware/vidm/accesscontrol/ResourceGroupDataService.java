/*
 * Asynchronous store for resource groups, read within a tenant, with factories for the group and
 * Resource model objects.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.utils.Page;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.springframework.data.domain.Pageable;

public interface ResourceGroupDataService {

    ResourceGroup aResourceGroup();

    Resource aResource();

    CompletableFuture<ResourceGroup> saveResourceGroup(final ResourceGroup resourceGroup);

    CompletableFuture<Optional<ResourceGroup>> getResourceGroupByResourceGroupIdAndTenantId(final String resourceGroupId,
                                                                                            final String tenantId);

    /**
     * Paging uses Spring's Pageable here, not the PageInfo type of the other services, but still
     * returns the shared Page type.
     */
    CompletableFuture<Page<ResourceGroup>> getAll(String tenantId, final Pageable pageable);

    CompletableFuture<Void> delete(final ResourceGroup resourceGroup);

    CompletableFuture<Set<ResourceGroup>> getResourceGroupsByIds(final String tenantId, final Set<String> ids);

    /**
     * Deletes by Integer ids and takes no tenant, unlike the String ids and tenant used by
     * getResourceGroupsByIds.
     */
    CompletableFuture<Void> deleteResourceGroupsByIds(final List<Integer> ids);
}
