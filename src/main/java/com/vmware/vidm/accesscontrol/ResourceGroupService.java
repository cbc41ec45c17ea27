/*
 * Manages resource groups within a tenant: create, update, fetch, page, delete and bulk lookup by
 * resource id, with persistence done by ResourceGroupDataService. Create, update and delete first
 * fetch the group by resource id and tenant, decide from its presence whether to go on, write
 * through the data service, then audit the result on the business-operations executor. Auditing is
 * started but not awaited, so the returned future completes once the write is done, and audit
 * failures are only logged. Blank ids on update and delete throw at once on the caller's thread
 * rather than through the returned future.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.ResourceGroupAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.ResourceGroupNotFoundException;
import com.vmware.vidm.accesscontrol.model.Resource;
import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.resource.group.ResourceGroupSearchMedia;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.validation.constraints.NotBlank;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ResourceGroupService {
    private static final Logger log = LoggerFactory.getLogger(ResourceGroupService.class);
    private final ResourceGroupDataService resourceGroupDataService;
    private final AuditService auditService;
    private final ContextPassingExecutor executor;

    public ResourceGroupService(final ResourceGroupDataService resourceGroupDataService,
                                final AuditService auditService,
                                @Qualifier("businessOperationsExecutor")
                                final ContextPassingExecutor executor) {
        this.resourceGroupDataService = resourceGroupDataService;
        this.executor = executor;
        this.auditService = auditService;
    }

    public ResourceGroup aResourceGroup() {
        return resourceGroupDataService.aResourceGroup();
    }

    public Resource aResource() {
        return resourceGroupDataService.aResource();
    }

    /**
     * A blank resource id is replaced by a random UUID, which is both the stored id and the key
     * for the duplicate check, so a caller-supplied id clashes only if the same tenant already
     * uses it. The input object is changed (id, enabled flag, created date) before saving.
     */
    public CompletableFuture<ResourceGroup> createResourceGroup(final ResourceGroup resourceGroupToCreate) {
        if (StringUtils.isBlank(resourceGroupToCreate.getResourceId())) {
            resourceGroupToCreate.setResourceId(UUID.randomUUID().toString());
        }
        return resourceGroupDataService
                .getResourceGroupByResourceGroupIdAndTenantId(resourceGroupToCreate.getResourceId(),
                        resourceGroupToCreate.getTenantId())
                .thenCompose(resourceGroup -> {
                    if (resourceGroup.isPresent()) {
                        // Throwing inside thenCompose fails the returned future, so nothing is
                        // saved or audited.
                        throw ResourceGroupAlreadyExistsException.forResourceId(resourceGroup.get().getResourceId());
                    }
                    resourceGroupToCreate.setResourceEnabled(Boolean.TRUE);
                    resourceGroupToCreate.withCreatedDate();
                    return resourceGroupDataService.saveResourceGroup(resourceGroupToCreate);
                }).thenApplyAsync(resourceGroupToAudit -> {
                    auditResourceGroupInfo(resourceGroupToAudit, Audit.Type.CREATE);
                    return resourceGroupToAudit;
                }, executor);
    }

    /**
     * The incoming object, not the stored one, is what gets saved; only the id, version and
     * created date are taken from the stored row.
     */
    public CompletableFuture<ResourceGroup> updateResourceGroup(final ResourceGroup resourceGroupToUpdate) {
        if (StringUtils.isBlank(resourceGroupToUpdate.getResourceId())) {
            throw ResourceGroupNotFoundException.withId("");
        }
        return resourceGroupDataService
                .getResourceGroupByResourceGroupIdAndTenantId(resourceGroupToUpdate.getResourceId(),
                        resourceGroupToUpdate.getTenantId())
                .thenCompose(resourceGroup -> {
                    if (resourceGroup.isEmpty()) {
                        throw ResourceGroupNotFoundException.withId(resourceGroupToUpdate.getResourceId());
                    }
                    // When an audit context is present, it receives the stored group as it was
                    // before the update.
                    AuditContext auditContext = AuditContext.get();
                    if (auditContext != null) {
                        auditContext.withObject(resourceGroup.get());
                    }
                    resourceGroupToUpdate.setId(resourceGroup.get().getId());
                    resourceGroupToUpdate.setVersion(resourceGroup.get().getVersion());
                    resourceGroupToUpdate.setCreatedDate(resourceGroup.get().getCreatedDate());

                    resourceGroupToUpdate.withModifiedDate();
                    // Enabled is set to true on every update, whatever the request holds.
                    resourceGroupToUpdate.setResourceEnabled(Boolean.TRUE);
                    return resourceGroupDataService.saveResourceGroup(resourceGroupToUpdate);
                }).thenApplyAsync(resourceGroupToAudit -> {
                    auditResourceGroupInfo(resourceGroupToAudit, Audit.Type.UPDATE);
                    return resourceGroupToAudit;
                }, executor);
    }

    public CompletableFuture<ResourceGroup> get(final String tenantId, final String id) {
        return resourceGroupDataService.getResourceGroupByResourceGroupIdAndTenantId(id, tenantId)
                .thenApply(resourceGroupOptional -> resourceGroupOptional.orElseThrow(() ->
                        ResourceGroupNotFoundException.withId(id)))
                .thenApply(Function.identity());
    }

    public CompletableFuture<Page<ResourceGroup>> getAll(@NotBlank(message = "tenantid.missing")
                                                         final String tenantId, final Pageable page) {
        return resourceGroupDataService.getAll(tenantId, page);
    }

    @Transactional
    public CompletableFuture<Void> delete(final String tenantId, final String id) {
        if (StringUtils.isBlank(id)) {
            throw ResourceGroupNotFoundException.withId("");
        }
        return resourceGroupDataService.getResourceGroupByResourceGroupIdAndTenantId(id, tenantId)
                .thenCompose(resourceGroup -> {
                    if (resourceGroup.isEmpty()) {
                        throw ResourceGroupNotFoundException.withId(id);
                    }
                    // thenApply passes the fetched group on after the delete completes, so the
                    // audit step has the full record.
                    return this.resourceGroupDataService.delete(resourceGroup.get()).thenApply(ignored -> resourceGroup.get());
                }).thenAcceptAsync(deletedResourceGroup -> auditResourceGroupInfo(deletedResourceGroup, Audit.Type.DELETE),
                        executor);
    }

    public CompletableFuture<Set<ResourceGroup>> getResourceGroupsByIds(final String tenantId,
                                                                        final Set<String> resourceIds) {
        // Null or empty input returns an empty mutable set at once, without calling the data
        // service.
        if (CollectionUtils.isEmpty(resourceIds)) {
            return CompletableFuture.completedFuture(new HashSet<>());
        }
        return resourceGroupDataService.getResourceGroupsByIds(tenantId, resourceIds)
                .thenApply(resources -> {
                    // Missing ids are those requested but absent from the result. For example,
                    // requesting {a, b, c} and getting back groups a and c gives [b], and the
                    // whole call fails with ResourceGroupNotFoundException instead of returning a
                    // partial set.
                    final Collection<String> missingResourceIds = org.apache.commons.collections4.CollectionUtils
                            .subtract(resourceIds, resources.stream().map(ResourceGroup::getResourceId)
                                    .collect(Collectors.toSet()));

                    if (CollectionUtils.isNotEmpty(missingResourceIds)) {
                        throw ResourceGroupNotFoundException.forResourceIds(missingResourceIds);
                    }
                    return resources;
                });
    }

    /**
     * Unlike getResourceGroupsByIds, returns whatever the data service finds, with no empty-input
     * shortcut and no check for missing ids.
     */
    public CompletableFuture<Set<ResourceGroup>> searchResourceGroupsByIds(final String tenantId,
                                                                           final ResourceGroupSearchMedia
                                                                                   resourceGroupSearchMedia) {
        return resourceGroupDataService.getResourceGroupsByIds(tenantId, resourceGroupSearchMedia.getIds());
    }

    /**
     * Runs auditService on the executor and turns any failure into a logged error and a null
     * result. Create, update and delete ignore the returned future, so audit errors never fail
     * them.
     */
    private CompletableFuture<Void> auditResourceGroupInfo(final ResourceGroup resourceGroup,
                                                           final Audit.Type auditType) {
        log.debug("Trying to audit ResourceGroup: {}, auditType:{}", resourceGroup, auditType);
        return CompletableFuture
                .runAsync(() -> auditService.auditResourceGroup(resourceGroup, auditType), executor)
                .exceptionally(auditEx -> {
                    log.error("Failed to send audit event for resource (Audit type: {}): {}:", auditType,
                            auditEx.getMessage(), auditEx);
                    return null;
                });
    }
}
