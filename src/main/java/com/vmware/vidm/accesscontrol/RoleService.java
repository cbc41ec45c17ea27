/*
 * Creates, reads, patches, replaces and deletes custom roles of type "VCF" within a tenant, with
 * each write built as a CompletableFuture chain. A write validates on the injected executor, looks
 * the role up by name, type and tenant through CustomRolesDataService, changes it in memory,
 * persists it, and then starts an audit on the executor. Patch, replace and delete put the role as
 * it was before the change into the current AuditContext when one exists. attachSubRoles and
 * detachSubRoles match sub-roles by the (name, type) pair, and sub-roles not found are filled in
 * with the parent's tenant and defaults. Audit failures are logged and never fail the returned
 * future.
 */
package com.vmware.vidm.accesscontrol;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.db.entity.RoleDb;
import com.vmware.vidm.accesscontrol.exceptions.InvalidRoleException;
import com.vmware.vidm.accesscontrol.exceptions.RoleAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RoleHasActiveAssignmentsException;
import com.vmware.vidm.accesscontrol.exceptions.RoleNotEnabledException;
import com.vmware.vidm.accesscontrol.exceptions.RoleNotFoundException;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.accesscontrol.validation.RoleValidatorUtils;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

@Service
public class RoleService {

    private static final Logger log = LoggerFactory.getLogger(RoleService.class);

    private final CustomRolesDataService customRolesDataService;
    private final RoleAssignmentsDataService roleAssignmentsDataService;
    /**
     * Runs the validation stages and the audit stages of the write operations; getRoleByName's
     * async stage does not use it.
     */
    private final ContextPassingExecutor executor;
    private final AuditService auditService;

    public RoleService(
            final CustomRolesDataService customRolesDataService,
            final RoleAssignmentsDataService roleAssignmentsDataService,
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
            final AuditService auditService) {
        this.customRolesDataService = customRolesDataService;
        this.roleAssignmentsDataService = roleAssignmentsDataService;
        this.executor = executor;
        this.auditService = auditService;
    }

    /**
     * Passes straight through to the data service with no async wrapping or validation.
     */
    public Role aRole() {
        return customRolesDataService.aRole();
    }

    /**
     * If any stage throws, for example on invalid sub-role types or a duplicate name, the returned
     * future completes exceptionally and no later stage runs, so nothing is persisted or audited.
     */
    public CompletableFuture<Role> createCustomRole(final Role roleToCreate) {
        return CompletableFuture.runAsync(
                () -> {
                    // The type must be forced before the lookup stage, because the duplicate check
                    // reads getRoleType() from this same object.
                    roleToCreate.withRoleType("VCF");
                    final List<Role> invalidSubRoleTypes = RoleValidatorUtils.extractInvalidSubRoleTypes(
                            roleToCreate.getSubRoleList());
                    if (CollectionUtils.isNotEmpty(invalidSubRoleTypes)) {
                        throw InvalidRoleException.forRoles(invalidSubRoleTypes);
                    }
                }, executor)
                .thenCompose(ignored -> {
                    // Looks for an existing role with the same name, type and tenant, which makes
                    // creation fail rather than overwrite.
                    return customRolesDataService.getCustomRoleByNameAndTypeInTenant(roleToCreate.getRoleName(),
                                    roleToCreate.getRoleType(), roleToCreate.getTenantId())
                            .thenAccept(role -> {
                                if (role.isPresent()) {
                                    throw RoleAlreadyExistsException.forRoleName(role.get().getRoleName());
                                }
                            })
                            .thenApply(none -> {
                                // Unlike attachSubRoles, new sub-roles here are not matched
                                // against existing roles; each one is only stamped with the
                                // parent's tenant, its name as description and enabled true.
                                roleToCreate.getSubRoleList().forEach(
                                        subRole -> populateSubRoleFields(subRole, roleToCreate.getTenantId()));
                                return roleToCreate;
                            })
                            .thenCompose(customRolesDataService::createCustomRole);
                })
                .thenApplyAsync(roleToAudit -> {
                    // auditRoleInfo's future is not awaited, so the created role is returned while
                    // the audit may still be running.
                    auditRoleInfo(roleToAudit, Audit.Type.CREATE);
                    return roleToAudit;
                }, executor);
    }

    /**
     * The type is fixed to "VCF", so roles of other types are reported as not found;
     * thenApplyAsync has no executor argument and so runs on the future's default async pool.
     */
    public CompletableFuture<Role> getRoleByName(final String tenantId, final String roleName) {
        return customRolesDataService.getCustomRoleByNameAndTypeInTenant(roleName, "VCF", tenantId)
                .thenApplyAsync(role -> {
                    log.info("Fetch completed for role using role name {}", roleName);
                    return role.orElseThrow(() -> RoleNotFoundException.forRoleName(roleName));
                });
    }

    public CompletableFuture<Role> getRoleByTenantAndNameAndEnabled(final String tenantId, final String roleName) {
        return getRoleByName(tenantId, roleName)
                .thenApply(role -> {
                    // Only an explicit false is rejected; a null enabled flag counts as enabled
                    // and the role is returned.
                    if( Boolean.FALSE.equals(role.isRoleEnabled()) ) {
                        throw RoleNotEnabledException.forRoleName(roleName);
                    }
                    return role;
                });
    }

    public CompletableFuture<Page<Role>> getRoles(final String tenantId, final Optional<PageInfo> pageInfo) {
        return customRolesDataService.getAllCustomRolesByTenantId(tenantId, pageInfo);
    }

    /**
     * The steps run in this order: validate both lists, load the role, snapshot it for audit,
     * apply the scalar fields, attach subRolesToAdd, detach subRolesToRemove, persist, then audit;
     * because detach runs after attach, a pair present in both lists would end up removed.
     */
    public CompletableFuture<Role> patchCustomRoleByName(
            final Role roleToPatch, final List<Role> subRolesToAdd, final List<Role> subRolesToRemove) {
        return CompletableFuture.runAsync(
                        () -> RoleValidatorUtils.validateSubRolesToAddAndRemove(subRolesToAdd, subRolesToRemove), executor)
                .thenCompose(ignored ->
                                customRolesDataService.getCustomRoleByNameAndTypeInTenant(
                                                roleToPatch.getRoleName(), "VCF", roleToPatch.getTenantId())
                                        .thenCompose(optionalRole -> {
                                            if (optionalRole.isEmpty()) {
                                                throw RoleNotFoundException.forRoleName(roleToPatch.getRoleName());
                                            }
                                            AuditContext auditContext = AuditContext.get();
                                            if( auditContext != null ) {
                                                // The cast requires the loaded role to be a RoleDb,
                                                // and the copy is taken before
                                                // updateCustomRoleFieldsFromPatch changes the
                                                // original, so the audit context keeps the pre-patch
                                                // state.
                                                auditContext.withObject(new RoleDb((RoleDb) optionalRole.get()));
                                            }
                                            updateCustomRoleFieldsFromPatch(optionalRole.get(), roleToPatch);
                                            return CompletableFuture.completedFuture(optionalRole.get());
                                        })
                                        .thenCompose(existingRole -> attachSubRoles(existingRole, subRolesToAdd))
                                        .thenApply(existingRole -> {
                                            detachSubRoles(existingRole, subRolesToRemove);
                                            return existingRole;
                                        })
                                        .thenCompose(customRolesDataService::updateCustomRole))
                .thenApplyAsync(roleToAudit -> {
                    auditRoleInfo(roleToAudit, Audit.Type.UPDATE);
                    return roleToAudit;
                }, executor);
    }

    /**
     * Replaces description, display name and enabled flag unconditionally, so a null in the
     * request overwrites the stored value, unlike patch.
     */
    public CompletableFuture<Role> replaceCustomRole(final Role roleToReplace) {
        return CompletableFuture.runAsync(() -> {
                    final List<Role> invalidSubRoleTypes = RoleValidatorUtils.extractInvalidSubRoleTypes(
                            roleToReplace.getSubRoleList());
                    if (CollectionUtils.isNotEmpty(invalidSubRoleTypes)) {
                        throw InvalidRoleException.forRoles(invalidSubRoleTypes);
                    }
                }, executor)
                .thenCompose(ignored -> {
                    return customRolesDataService.getCustomRoleByNameAndTypeInTenant(
                                    roleToReplace.getRoleName(), "VCF", roleToReplace.getTenantId())
                            .thenApply(roleOptional -> {
                                if (roleOptional.isEmpty()) {
                                    throw RoleNotFoundException.forRoleName(roleToReplace.getRoleName());
                                }
                                final Role existingRole = roleOptional.get();
                                AuditContext auditContext = AuditContext.get();
                                if( auditContext != null ) {
                                    // A copy is stored because the lines below change existingRole
                                    // in place.
                                    auditContext.withObject(new RoleDb((RoleDb) existingRole));
                                }
                                // Emptying the list first makes attachSubRoles rebuild it from the
                                // request alone, so sub-roles left out of the request are dropped.
                                existingRole.setSubRoleList(new ArrayList<>());
                                existingRole.setDescription(roleToReplace.getDescription());
                                existingRole.setDisplayName(roleToReplace.getDisplayName());
                                existingRole.setRoleEnabled(roleToReplace.isRoleEnabled());
                                return existingRole;
                            })
                            .thenCompose(existingRole -> attachSubRoles(existingRole, roleToReplace.getSubRoleList()))
                            .thenCompose(customRolesDataService::updateCustomRole);
                })
                .thenApplyAsync(roleToAudit -> {
                    auditRoleInfo(roleToAudit, Audit.Type.UPDATE);
                    return roleToAudit;
                }, executor);
    }

    /**
     * Delete skips the executor validation stage and starts directly with the lookup; a missing
     * role fails with RoleNotFoundException.
     */
    public CompletableFuture<Void> deleteCustomRole(final String roleName, final String tenantId) {
        return customRolesDataService.getCustomRoleByNameAndTypeInTenant(roleName, "VCF", tenantId)
                .thenApply(roleOptional -> {
                    if (roleOptional.isEmpty()) {
                        throw RoleNotFoundException.forRoleName(roleName);
                    }
                    return roleOptional.get();
                })
                .thenApply(roleToDelete -> {
                    // This assignment check is synchronous and runs on whichever thread completed
                    // the lookup; an assigned role is never deleted.
                    if (roleAssignmentsDataService.isRoleAssignedToSubject(roleToDelete, tenantId)) {
                        throw RoleHasActiveAssignmentsException.forRoleName(roleName);
                    }
                    AuditContext auditContext = AuditContext.get();
                    if( auditContext != null ) {
                        // The role itself is stored, not a copy, since nothing changes it before
                        // deletion.
                        auditContext.withObject(roleToDelete);
                    }
                    return roleToDelete;
                })
                .thenCompose(roleToDelete -> customRolesDataService.deleteCustomRole(roleToDelete)
                        // Pass on the role (roleToDelete) so that it can be audited after the delete
                        .thenApply(ignored -> roleToDelete))
                .thenAcceptAsync(deletedRole -> auditRoleInfo(deletedRole, Audit.Type.DELETE), executor);
    }

    @VisibleForTesting
    CompletableFuture<Void> auditRoleInfo(Role role, Audit.Type auditType) {
        log.debug("Trying to audit Role: {}, auditType:{}", role, auditType);
        return CompletableFuture.runAsync(() -> {
                    auditService.audit(role, auditType);
                }, executor)
                .exceptionally(auditEx -> {
                    // We log the exception, but proceed with the result of the operation.
                    log.error("Failed to send audit event for role (Audit type: {}): {}:", auditType, auditEx.getMessage(), auditEx);
                    return null;
                });
    }

    /**
     * Changes the given sub-role in place: tenant from the parent, description set to its role
     * name, enabled forced to true.
     */
    private void populateSubRoleFields(final Role subRole, final String tenantId) {
        subRole
                .withTenantId(tenantId)
                .withDescription(subRole.getRoleName())
                .withDisplayName(subRole.getDisplayName())
                .withIsRoleEnabled(true);
    }

    /**
     * Null means leave unchanged for description and enabled; for display name both null and ""
     * mean unchanged, while a description of "" does clear the stored one.
     */
    private void updateCustomRoleFieldsFromPatch(final Role existingRole, final Role roleToPatch) {
        if (roleToPatch.getDescription() != null) {
            existingRole.setDescription(roleToPatch.getDescription());
        }
        if (StringUtils.isNotEmpty(roleToPatch.getDisplayName())) {
            existingRole.setDisplayName(roleToPatch.getDisplayName());
        }
        if (roleToPatch.isRoleEnabled() != null) {
            existingRole.setRoleEnabled(roleToPatch.isRoleEnabled());
        }
    }

    /**
     * Used as a map key; record equality compares both name and type, so "admin"/"VCF" and
     * "admin"/"X" are distinct keys.
     */
    public record RoleIdentifier(String roleName, String roleType) { }
    /**
     * A null or empty list returns the role unchanged without a lookup; otherwise all requested
     * sub-roles are fetched in one batch and each is either reused if stored or stamped and added
     * as new.
     */
    private CompletableFuture<Role> attachSubRoles(final Role existingRole, final List<Role> subRolesToAdd) {
        if (CollectionUtils.isEmpty(subRolesToAdd)) {
            return CompletableFuture.completedFuture(existingRole);
        }

        return customRolesDataService.getCustomRolesByNamesAndTypesInTenant(subRolesToAdd, existingRole.getTenantId())
                .thenApply(existingSubRoles -> {
                    // toMap throws IllegalStateException if the batch lookup returns two roles
                    // with the same name and type.
                    final Map<RoleIdentifier, Role> existingSubRoleLookup = existingSubRoles.stream()
                            .collect(Collectors.toMap(
                                    candidate -> new RoleIdentifier(candidate.getRoleName(), candidate.getRoleType()),
                                    candidate -> candidate));

                    for (final Role subRole : subRolesToAdd) {
                        final RoleIdentifier currentIdentifier = new RoleIdentifier(subRole.getRoleName(), subRole.getRoleType());
                        final Role foundSubRole = existingSubRoleLookup.get(currentIdentifier);
                        if (foundSubRole != null) {
                            // contains relies on Role.equals, so an existing sub-role that is
                            // already attached is not added twice.
                            if (!existingRole.getSubRoleList().contains(foundSubRole)) {
                                existingRole.addSubRole(foundSubRole);
                            }
                        } else {
                            populateSubRoleFields(subRole, existingRole.getTenantId());
                            existingRole.addSubRole(subRole);
                        }
                    }

                    return existingRole;
                });
    }

    /**
     * A null or empty request is a no-op; matching uses null-safe, case-sensitive name and type
     * equality, and requested pairs with no match are ignored.
     */
    private void detachSubRoles(final Role existingRole, final List<Role> subRolesToRemove) {
        if (CollectionUtils.isEmpty(subRolesToRemove)) {
            return;
        }

        // Matches are collected into a separate list first, so the sub-role list is not changed
        // while it is being streamed.
        final List<Role> rolesToRemove = existingRole.getSubRoleList().stream()
                .filter(existingSubRole -> subRolesToRemove.stream()
                        .anyMatch(reqSubRole ->
                                StringUtils.equals(reqSubRole.getRoleName(), existingSubRole.getRoleName())
                                        && StringUtils.equals(reqSubRole.getRoleType(), existingSubRole.getRoleType()))
                )
                .collect(Collectors.toList());

        existingRole.removeSubRoles(rolesToRemove);
    }

}
