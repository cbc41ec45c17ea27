/*
 * Pairs an OAuth2 client's identifying fields, tenant, and created and modified times with its
 * list of role assignments, as a flat mutable model. Unlike the other client models here, it
 * extends no Versioned interface and carries no validation constraints, so nothing checks these
 * values when they are set.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

@Nonnull
public interface OAuth2ClientRoleAssignmentList {
    UUID getUuid();

    void setUuid(UUID uuid);

    void setClientType(String clientType);

    String getClientType();

    String getClientId();

    void setClientId(String clientId);

    String getDisplayName();

    void setDisplayName(String displayName);

    String getDescription();

    void setDescription(String description);

    String getTenantId();

    void setTenantId(String tenantId);

    List<RoleAssignment> getRoleAssignments();

    void setRoleAssignments(List<RoleAssignment> roleAssignments);

    LocalDateTime getCreatedDate();

    void setCreatedDate(LocalDateTime createdDate);

    LocalDateTime getModifiedDate();

    void setModifiedDate(LocalDateTime modifiedDate);
}
