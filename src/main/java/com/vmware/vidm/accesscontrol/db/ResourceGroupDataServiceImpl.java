/*
 * Stores and reads resource groups for a tenant through ResourceGroupRepository, running every
 * repository call on the dbOperationsExecutor pool and returning a CompletableFuture. Callers get
 * new groups and resources from the aResourceGroup and aResource factories, which return the
 * database entity classes. Save and delete later cast the incoming model back to ResourceGroupDb,
 * so objects built elsewhere fail. Errors in each chain go to convertAndThrow from
 * AbstractDataServiceImpl. Deleting one group also clears its dependent role rows and assignments,
 * while the batch delete removes rows by primary key only.
 */
package com.vmware.vidm.accesscontrol.db;

import com.vmware.vidm.accesscontrol.ResourceGroupDataService;
import com.vmware.vidm.accesscontrol.db.entity.ResourceDb;
import com.vmware.vidm.accesscontrol.db.entity.ResourceGroupDb;
import com.vmware.vidm.accesscontrol.db.repository.ResourceGroupRepository;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.rds.utils.PageUtils;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

@Service
@Nonnull
@TraceSubsegment
public class ResourceGroupDataServiceImpl extends AbstractDataServiceImpl implements ResourceGroupDataService {

    private static final Logger log = LoggerFactory.getLogger(ResourceGroupDataServiceImpl.class);
    /**
     * One shared converter instance, used by getAll to turn the result of findByTenantId into the
     * Page type it returns.
     */
    private static final PageUtils<ResourceGroup> RESOURCE_GROUPS_PAGE_UTILS = new PageUtils<>();

    private final ResourceGroupRepository resourceGroupRepository;
    private final ContextPassingExecutor executor;

    /**
     * Field-injected, unlike the two constructor arguments, so it is still null inside the
     * constructor; only delete reads it, to build a TransactionTemplate per call.
     */
    @Autowired
    private PlatformTransactionManager transactionManager;


    public ResourceGroupDataServiceImpl(final ResourceGroupRepository resourceGroupRepository,
                                        @Qualifier("dbOperationsExecutor") final ContextPassingExecutor executor) {
        this.resourceGroupRepository = resourceGroupRepository;
        this.executor = executor;
    }

    @Override
    public ResourceGroup aResourceGroup() {
        return new ResourceGroupDb();
    }

    @Override
    public Resource aResource() {
        return new ResourceDb();
    }

    @Override
    public CompletableFuture<ResourceGroup> saveResourceGroup(final ResourceGroup resourceGroup) {

        // The cast in asResourceGroupDb runs on the pool thread, so a group of the wrong type
        // fails the returned future instead of throwing to the caller.
        return CompletableFuture.supplyAsync(() -> {
            ResourceGroupDb resourceGroupDb =
                    resourceGroupRepository.save(asResourceGroupDb(resourceGroup));
            return resourceGroupDb;
        }, executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(resourceGroupDb -> {
                    // This stage follows exceptionally, so it logs only when the save or
                    // convertAndThrow yields a value; it passes on the entity returned by save,
                    // which callers should use instead of the argument.
                    log.debug("Successfully saved resource group with resourceId {} and name: {}", resourceGroup.getResourceId(), resourceGroup.getName());
                    return resourceGroupDb;
                });

    }

    @Override
    public CompletableFuture<Optional<ResourceGroup>> getResourceGroupByResourceGroupIdAndTenantId(final String resourceId, final String tenantId) {
        // A missing row comes back from the repository as null and becomes an empty Optional;
        // because of the stage order, a value returned by convertAndThrow is wrapped the same way.
        return CompletableFuture.supplyAsync(
                        () -> resourceGroupRepository.findByResourceIdAndTenantId(resourceId, tenantId), executor)
                .exceptionally(this::convertAndThrow)
                .thenApply(Optional::ofNullable);
    }

    @Override
    public CompletableFuture<Page<ResourceGroup>> getAll(String tenantId, final Pageable page) {
        // Unlike the other reads, the page conversion comes before exceptionally, so a failure
        // while converting also goes to convertAndThrow.
        return CompletableFuture
                .supplyAsync(() -> resourceGroupRepository
                        .findByTenantId(tenantId, page), executor)
                .thenApply(RESOURCE_GROUPS_PAGE_UTILS::convertToPage)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional
    public CompletableFuture<Void> delete(final ResourceGroup resourceGroup) {
        // Order matters: roles assigned only to this group go first, then its assignments, then
        // the group row. All three steps run in one transaction on the pool thread. A group that
        // is not a ResourceGroupDb fails the cast in the last step.
        return CompletableFuture.runAsync(() -> new TransactionTemplate(transactionManager).executeWithoutResult(status -> {
                    resourceGroupRepository.deleteExclusivelyAssignedRoles(resourceGroup.getId());
                    resourceGroupRepository.deleteAssignments(resourceGroup.getId());
                    resourceGroupRepository.delete((ResourceGroupDb) resourceGroup);
                }), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<Set<ResourceGroup>> getResourceGroupsByIds(final String tenantId, final Set<String> resourceIds) {
        return CompletableFuture.supplyAsync(() ->
                        resourceGroupRepository.findAllByTenantIdAndResourceIdIn(tenantId, resourceIds),
                executor
        ).exceptionally(this::convertAndThrow);
    }

    @Override
    @Transactional
    public CompletableFuture<Void> deleteResourceGroupsByIds(final List<Integer> resourceIds) {
        // The ids are entity primary keys; deleteAllByIdInBatch issues one bulk delete without
        // loading the entities, and it does not clear the roles and assignments that delete
        // removes first.
        return CompletableFuture.runAsync(() -> resourceGroupRepository.deleteAllByIdInBatch(resourceIds), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * A non-entity fails with IllegalArgumentException naming its class, and a null argument fails
     * with NullPointerException when that message is built.
     */
    private ResourceGroupDb asResourceGroupDb(Object obj) {
        if (!(obj instanceof ResourceGroupDb)) {
            throw new IllegalArgumentException(
                    "Unsupported entity type : " + obj.getClass());
        }
        return (ResourceGroupDb) obj;
    }

}
