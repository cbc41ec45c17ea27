package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

/**
 * Higher level interface to handle custom roles.
 */
@Nonnull
public interface CustomRolesDataService {

    /**
     * Creates a new custom role.
     * @param customRole Custom role to be created.
     * @return custom role creation request info.
     */
    CompletableFuture<Role> createCustomRole(final Role customRole);

    /**
     * Updates a custom role.
     * @param customRole custom role.
     * @return custom role update request info.
     */
    CompletableFuture<Role> updateCustomRole(final Role customRole);

    /**
     * Responsible for retrieval of custom roles belonging to specific tenant.
     * @param tenantId tenant id.
     * @param pageInfo pageInfo to handle pagination.
     * @return custom roles matching the criteria.
     */
    CompletableFuture<Page<Role>> getAllCustomRolesByTenantId(final String tenantId, final Optional<PageInfo> pageInfo);

    /**
     * Responsible for retrieval of custom role by name and type.
     * @param roleName name of the role.
     * @param roleType role type.
     * @param tenantId tenant id.
     * @return custom role matching the criteria.
     */
    CompletableFuture<Optional<Role>> getCustomRoleByNameAndTypeInTenant(final String roleName, final String roleType, final String tenantId);

    /**
     * Responsible for retrieval of custom role by name, type list for tenant.
     * @param tenantId tenant id.
     * @param roles list of roles to get the details for.
     * @return list of custom roles matching the criteria.
     */
    CompletableFuture<List<Role>> getCustomRolesByNamesAndTypesInTenant(final List<Role> roles, final String tenantId);

    /**
     * Responsible for delete a custom role.
     * @param role role.
     * @return deletion request info.
     */
    CompletableFuture<Void> deleteCustomRole(final Role role);

    /**
     * Responsible to delete multiple roles.
     * @param ids IDs of the roles to delete.
     * @return deletion request info.
     */
    CompletableFuture<Void> deleteCustomRolesByIds(final Set<Long> ids);

    /**
     * Creates a new role instance.
     * @return a roles object
     */
    Role aRole();
}
