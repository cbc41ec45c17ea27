package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.accesscontrol.model.Subject;
import com.vmware.vidm.accesscontrol.model.SubjectType;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Interface defining the methods to manage role assignments
 */
@Nonnull
public interface RoleAssignmentsDataService {

    /**
     * Factory for an assignment meant for a user. Pass it to assignRoleToUser or
     * unassignRoleFromUser, not to the group or client methods.
     */
    RoleAssignment aUserRoleAssignment();

    /**
     * Factory for an assignment meant for a group, to pass to the group assign and unassign
     * methods.
     */
    RoleAssignment aGroupRoleAssignment();

    /**
     * Factory for an assignment meant for a client, to pass to the client assign and unassign
     * methods.
     */
    RoleAssignment aClientRoleAssignment();

    /**
     * Assign a specific role to the user
     *
     * @param tenantId             Tenant context for operation
     * @param subjectId  UUID of the user that the role should be assigned to
     * @param subjectType type of the user
     * @param roleAssignment RoleAssignment instance
     * @return CompletableFuture after successful save of Role assignment object
     */
    CompletableFuture<RoleAssignment> assignRoleToUser(final String tenantId, final UUID subjectId, final String subjectType, final RoleAssignment roleAssignment);

    /**
     * Assign a specific role to the group
     * @param tenantId             Tenant context for operation
     * @param groupId    UUID of the group that the role should be assigned to
     * @param roleAssignment RoleAssignment instance
     * @return CompletableFuture after successful save of Role assignment object
     */
    CompletableFuture<RoleAssignment> assignRoleToGroup(final String tenantId, final UUID groupId, final RoleAssignment roleAssignment);

    /**
     * Assign a specific role to the client
     *
     * @param tenantId             Tenant context for operation
     * @param clientId  UUID of the client that the role should be assigned to
     * @param roleAssignment RoleAssignment instance
     * @return CompletableFuture after successful save of Role assignment object
     */
    CompletableFuture<RoleAssignment> assignRoleToClient(final String tenantId, final UUID clientId, final RoleAssignment roleAssignment);

    /**
     * Un assign a specific role from the user
     *
     * @param tenantId             Tenant context for operation
     * @param userId  UUID of the user that the role should be un assigned from
     * @param userType type of the user
     * @param roleAssignment RoleAssignment instance
     * @return CompletableFuture after successful delete of Role assignment object
     */
    CompletableFuture<RoleAssignment> unassignRoleFromUser(final String tenantId, final UUID userId, final String userType, final RoleAssignment roleAssignment);

    /**
     * Un assign all role from the user
     *
     * @param tenantId             Tenant context for operation
     * @param userId  UUID of the user that the role should be un assigned from
     * @param userType type of the user
     * @return CompletableFuture after successful delete of Role assignment object
     */
    CompletableFuture<Void> unassignAllRolesFromUser(final String tenantId, final UUID userId, final String userType);

    /**
     * Removes the given role from every subject in the tenant, not from one subject. The result
     * groups the affected assignments by SubjectType, so callers can act on users, groups and
     * clients separately. A type with nothing affected may be missing from the map, so callers
     * should not assume every SubjectType key is present.
     */
    CompletableFuture<Map<SubjectType, List<RoleAssignment>>> unassignRoleFromAll(final String tenantId, final RoleAssignment roleAssignment);

    /**
     * Un assign a specific role from the group
     *
     * @param tenantId              Tenant context for operation
     * @param groupId  UUID of the group that the role should be un assigned from
     * @param roleAssignment RoleAssignment instance
     * @return CompletableFuture after successful delete of Role assignment object
     */
    CompletableFuture<RoleAssignment> unassignRoleFromGroup(final String tenantId, final UUID groupId, final RoleAssignment roleAssignment);

    /**
     * Un assign all role from the group
     *
     * @param tenantId             Tenant context for operation
     * @param groupId  UUID of the group that the role should be un assigned from
     * @return CompletableFuture after successful delete of Role assignment object
     */
    CompletableFuture<Void> unassignAllRolesFromGroup(final String tenantId, final UUID groupId);

    /**
     * Un assign all role from the client
     *
     * @param tenantId             Tenant context for operation
     * @param clientId  UUID of the client that the role should be un assigned from
     * @return CompletableFuture after successful delete of Role assignment object
     */
    CompletableFuture<Void> unassignAllRolesFromClient(final String tenantId, final UUID clientId);

    /**
     * Un assign a specific role from the client
     *
     * @param tenantId             Tenant context for operation
     * @param clientId  UUID of the client that the role should be un assigned from
     * @param roleAssignment RoleAssignment instance
     * @return CompletableFuture after successful delete of Role assignment object
     */
    CompletableFuture<RoleAssignment> unassignRoleFromClient(final String tenantId, final UUID clientId, final RoleAssignment roleAssignment);


    /**
     * Returns all the roles assigned to a specific user. This includes roles assigned directly to the user, the roles that were acquired via membership in groups
     *
     * @param tenantId             Tenant context for operation
     * @param userId the UUID of the user
     * @return the roles assigned to the user
     */
    CompletableFuture<List<RoleAssignment>> getUserRoles(final String tenantId, final UUID userId);

    /**
     * Returns all the not expired yet roles assigned to a specific user. This includes roles assigned directly
     * to the user, the roles that were acquired via membership in groups
     *
     * @param tenantId             Tenant context for operation
     * @param userId the UUID of the user
     * @return the roles assigned to the user
     */
    CompletableFuture<List<RoleAssignment>> getNotExpiredUserRoles(final String tenantId, final UUID userId);

    /**
     * Returns all the roles assigned to a specific list of user. This includes roles assigned directly to the user, the roles that were acquired via membership in groups
     *
     * @param tenantId             Tenant context for operation
     * @param userIds list of the UUID of the user
     * @return the roles assigned to the user
     */
    CompletableFuture<Map<UUID, List<RoleAssignment>>> getUsersRoles(final String tenantId, final List<UUID> userIds);

    /**
     * Returns all the roles assigned to a specific group
     *
     * @param tenantId             Tenant context for operation
     * @param groupId the UUID of the group
     * @return List of RoleAssignment objects
     */
    CompletableFuture<List<RoleAssignment>> getGroupRoles(final String tenantId, final UUID groupId);

    /**
     * Returns all the not expired yet roles assigned to a specific group
     *
     * @param tenantId            Tenant context for operation
     * @param groupId the UUID of the group
     * @return List of RoleAssignment objects
     */
    CompletableFuture<List<RoleAssignment>> getNotExpiredGroupRoles(final String tenantId, final UUID groupId);

    /**
     * Returns all role assignments for a given group list
     *
     * @param tenantId            Tenant context for operation
     * @param groupIds List of Group UUIDs
     * @return Map of UUIDs as keys and List of RoleAssignment objects as values
     */
    CompletableFuture<Map<UUID, List<RoleAssignment>>> getGroupsRoles(final String tenantId, final List<UUID> groupIds);

    /**
     * Returns all the roles assigned to a group list
     *
     * @param tenantId            Tenant context for operation
     * @param groupIds list of groups UUIDs
     * @return List of RoleAssignment objects
     */
    CompletableFuture<List<RoleAssignment>> getRolesForGroups(final String tenantId, final List<UUID> groupIds);

    /**
     * Returns all the roles for a client
     *
     * @param tenantId             Tenant context for operation
     * @param clientId the id of the client that is being queried for role assignments
     * @return List of RoleAssignments
     */
    CompletableFuture<List<RoleAssignment>> getClientRoles(final String tenantId, final UUID clientId);

    /**
     * Check if a role is already assigned to the client.
     *
     * @param role     role to check
     * @param tenantId tenant of the role assignments
     * @return true if active role assignment is exists; otherwise - false
     */
    boolean isRoleAssignedToSubject(final Role role, final String tenantId);

    /**
     * Updates subjects role assignments: revoke toRemove and add toAdd atomically.
     * This method deletes roles assignments in toRemove set if exists and then adds all assignments from toAdd set.
     *
     * @param tenantId the dc id
     * @param subject the subject whose assignments are updated
     * @param toAdd   a set of roles that should be assigned the user.
     * @param toRemove a set of roles that should be removed from the user
     */
    CompletableFuture<Void> updateSubjectRoleAssignmentsAtomic(String tenantId, Subject subject, Set<RoleAssignment> toAdd, Set<RoleAssignment> toRemove);


    /**
     * Takes only an offset and no tenant id, so it walks expired assignments across all tenants.
     * Callers step the offset to move through the full set in batches. Deleting assignments
     * between calls shifts later rows, so a fixed step can skip some.
     */
    CompletableFuture<List<RoleAssignment>> getAllExpiredAssignmentsWithOffset(Integer offset);

    /**
     * Takes the assignment itself rather than tenant and subject ids, so the object must carry
     * enough to identify the stored row. It works for any subject type, unlike the unassign
     * methods for users, groups and clients.
     */
    CompletableFuture<RoleAssignment> unassignRoleAssignment(RoleAssignment roleAssignment);
}
