/*
 * Shared state and behaviour for role assignments. It maps the id, role, tenant and time columns
 * into each subclass's own table and manages an in-memory set of resource groups. Subclasses
 * supply the table, the "idgen" sequence and the ManyToMany mapping for resource groups by
 * overriding getResourceGroups. Equality compares every field, including the id and the resource
 * groups.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.ResourceGroup;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.accesscontrol.model.RoleAssignment;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.Transient;

import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;

@Auditable
@MappedSuperclass
public abstract class BaseRoleAssignment implements RoleAssignment {

    /**
     * Generated through the generator named "idgen". Each concrete subclass declares that name
     * with its own sequence.
     */
    private Integer id;

    /**
     * This is the writable foreign key. The role join below is read-only, so changing the role
     * means setting this id.
     */
    private Long roleId;
    private String tenantId;
    private LocalDateTime assignedDate;
    private LocalDateTime expiresAt;

    private RoleDb role;
    /**
     * Starts as an empty set, so a new assignment never returns null until setResourceGroups is
     * given null.
     */
    protected Set<ResourceGroupDb> resourceGroups = new HashSet<>();

    /**
     * Mapping annotations sit on getters, so JPA uses property access for this hierarchy.
     */
    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Integer getId() {
        return id;
    }

    public void setId(final Integer id) {
        this.id = id;
    }

    @Override
    public Long getRoleId() {
        return roleId;
    }

    public void setRoleId(final Long roleId) {
        this.roleId = roleId;
    }

    @Override
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    public LocalDateTime getAssignedDate() {
        return assignedDate;
    }

    public void setAssignedDate(final LocalDateTime assignedDate) {
        this.assignedDate = assignedDate;
    }

    @Override
    public LocalDateTime getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(final LocalDateTime expiresAt) {
        this.expiresAt = expiresAt;
    }

    @Override
    @ManyToOne
    @JoinColumn(name = "roleId", referencedColumnName = "id", insertable = false, updatable = false)
    public RoleDb getRole() {
        return role;
    }

    /**
     * The argument must be a RoleDb. Any other Role implementation throws ClassCastException.
     */
    public void setRole(final Role role) {
        this.role = (RoleDb) role;
    }

    @Override
    @Transient
    public Set<ResourceGroupDb> getResourceGroups() {
        return this.resourceGroups;
    }

    public void setResourceGroups(final Set<? extends ResourceGroup> resourceGroup) {
        // Keeps the given set itself through an unchecked cast, without copying it. Later changes
        // to that set show up here.
        this.resourceGroups = (Set<ResourceGroupDb>) resourceGroup;
    }

    @Override
    public void applyResourceUpdatesFrom(final Set<? extends ResourceGroup> resourceGroups) {
        // Merges only when both sets are non-empty. Otherwise the incoming set replaces the
        // current one: current {} with incoming {A} gives {A}, and current {A} with incoming {}
        // gives {}.
        if (CollectionUtils.isNotEmpty(getResourceGroups()) && CollectionUtils.isNotEmpty(resourceGroups)) {
            getResourceGroups()
                    .addAll(resourceGroups.stream().map(ResourceGroupDb.class::cast).collect(Collectors.toSet()));
        } else {
            setResourceGroups(resourceGroups);
        }
    }

    @Override
    public boolean removeResourcesIfPresent(final Set<? extends ResourceGroup> resourcesToRemove) {
        final Set<ResourceGroupDb> currentResourceGroups = getResourceGroups();
        if (CollectionUtils.isNotEmpty(currentResourceGroups) && CollectionUtils.isNotEmpty(resourcesToRemove)) {
            // Returns true only if at least one group was present and removed. If either set is
            // empty, the method returns false without changing anything.
            return currentResourceGroups.removeAll(resourcesToRemove.stream().map(ResourceGroupDb.class::cast)
                    .collect(Collectors.toSet()));
        }

        return false;
    }

    @Override
    public boolean equals(final Object o) {
        // Uses exact class comparison, so a client assignment and a group assignment are never
        // equal, even with identical base fields.
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        final BaseRoleAssignment that = (BaseRoleAssignment) o;
        // Because the id and mutable fields are compared, the hash changes when they change. Don't
        // mutate an assignment while it sits in a hash-based set.
        return Objects.equals(id, that.id) &&
                Objects.equals(roleId, that.roleId) &&
                Objects.equals(tenantId, that.tenantId) &&
                Objects.equals(assignedDate, that.assignedDate) &&
                Objects.equals(expiresAt, that.expiresAt) &&
                Objects.equals(role, that.role) &&
                Objects.equals(resourceGroups, that.resourceGroups);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, roleId, tenantId, assignedDate, expiresAt, role, resourceGroups);
    }
}
