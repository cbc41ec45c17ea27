/*
 * Maps a tenant-scoped role to an ACS_Role row and links it to other roles through the
 * ACS_Custom_Role join table, which is loaded eagerly with the role. Sub-roles are held as a
 * RoleDb list that may be null. Callers can replace the list outright, add or remove entries under
 * a lock on the role, or take a copy as Role objects. A copy constructor duplicates a role
 * together with its inherited version and dates. Equality and hashing cover every field and treat
 * sub-roles as an unordered set. Both of them, and toString, descend into the sub-roles.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.vmware.vidm.accesscontrol.model.Role;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.hibernate.annotations.OptimisticLock;

@Auditable
@Entity
@Table(name = "ACS_Role")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_Role_id_seq")
public class RoleDb extends VersionedEntity implements Role {
    private Long id;
    private String roleName;
    private String roleType;
    private String tenantId;
    private String displayName;
    private String description;
    private Boolean isRoleEnabled;
    private List<RoleDb> subRoles;

    public RoleDb() {}

    /**
     * Shallow copy: sub-role objects are shared with the source and only the list is new. A null
     * or empty source list leaves this copy's list null.
     */
    public RoleDb(final RoleDb role) {
        this.id = role.getId();
        this.roleName = role.getRoleName();
        this.roleType = role.getRoleType();
        this.tenantId = role.getTenantId();
        this.displayName = role.getDisplayName();
        this.description = role.getDescription();
        this.isRoleEnabled = role.isRoleEnabled();
        if (CollectionUtils.isNotEmpty(role.getSubRoles())) {
            this.subRoles = new ArrayList<>(role.getSubRoles());
        }
        super.setVersion(role.getVersion());
        super.setCreatedDate(role.getCreatedDate());
        super.setModifiedDate(role.getModifiedDate());
    }

    /**
     * Leaves id, tenant, display fields, flag and sub-roles null for later setting or, for the id,
     * for generation at persist.
     */
    public RoleDb(final String roleName, final String roleType) {
        this.roleName = roleName;
        this.roleType = roleType;
    }

    @Override
    @Id
    @SuppressAudit
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    public Long getId() {
        return this.id;
    }

    public void setId(final Long id) {
        this.id = id;
    }

    @Override
    public String getRoleName() {
        return this.roleName;
    }

    public void setRoleName(final String roleName) {
        this.roleName = roleName;
    }

    @Override
    public String getRoleType() {
        return this.roleType;
    }

    public void setRoleType(final String roleType) {
        this.roleType = roleType;
    }

    @Override
    public String getTenantId() {
        return this.tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(final String description) {
        this.description = description;
    }

    public Boolean isRoleEnabled() {
        return this.isRoleEnabled;
    }

    public void setRoleEnabled(final Boolean isRoleEnabled) {
        this.isRoleEnabled = isRoleEnabled;
    }

    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(name = "ACS_Custom_Role",
            joinColumns = {@JoinColumn(name = "roleId",referencedColumnName = "id")},
            inverseJoinColumns = { @JoinColumn(name = "subRoleId",referencedColumnName = "id")})
    @OptimisticLock(excluded = true)
    public List<RoleDb> getSubRoles() {
        return this.subRoles;
    }

    public void setSubRoles(final List<RoleDb> subRoles) {
        this.subRoles = subRoles;
    }

    public void addSubRole(Role role) {
        synchronized(this) {
            // Null and empty both get a fresh ArrayList, so the add below never runs on null.
            if (CollectionUtils.isEmpty(this.subRoles)) {
                this.subRoles = new ArrayList<>();
            }
            // The cast throws ClassCastException for any Role that is not a RoleDb. Duplicates are
            // not checked, so adding the same role twice stores it twice.
            this.subRoles.add((RoleDb) role);
        }
    }

    public void removeSubRoles(List<Role> roles) {
        synchronized(this) {
            if (CollectionUtils.isEmpty(this.subRoles)) {
                return;
            }
            // removeAll matches by equals, so an entry goes only when a given role matches it
            // field for field, sub-roles included. Every matching entry is removed, duplicates
            // too.
            this.subRoles.removeAll(roles);
        }
    }

    @Transient
    @JsonIgnore
    @SuppressAudit
    public List<Role> getSubRoleList() {
        // Always returns a new synchronized copy, empty when there are no sub-roles, so changes to
        // the returned list do not reach this entity.
        if (CollectionUtils.isEmpty(this.subRoles)) {
            return Collections.synchronizedList(new ArrayList<>());
        }
        return Collections.synchronizedList(new ArrayList<>(this.subRoles));
    }

    @Transient
    public void setSubRoleList(final List<Role> subRoles) {
        // Always replaces the list, unlike setSubRoles: null or empty input gives an empty list,
        // and each element is cast to RoleDb.
        this.subRoles = new ArrayList<>();
        if (CollectionUtils.isNotEmpty(subRoles)) {
            subRoles.forEach(role -> this.subRoles.add((RoleDb) role));
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RoleDb roleDb = (RoleDb) o;
        // Sub-roles are compared as HashSets, with null treated as empty, so order and duplicates
        // are ignored: for example, [A, B, A] equals [B, A].
        return Objects.equals(isRoleEnabled, roleDb.isRoleEnabled) &&
                Objects.equals(id, roleDb.id) &&
                Objects.equals(roleName, roleDb.roleName) &&
                Objects.equals(roleType, roleDb.roleType) &&
                Objects.equals(tenantId, roleDb.tenantId) &&
                Objects.equals(displayName, roleDb.displayName) &&
                Objects.equals(description, roleDb.description) &&
                Objects.equals((subRoles == null ?
                        Collections.emptySet() : new HashSet(subRoles)),
                        (roleDb.subRoles == null ? Collections.emptySet() : new HashSet(roleDb.subRoles)));
    }

    @Override
    public int hashCode() {
        // Uses the same null-as-empty set as equals, so roles that are equal always get equal
        // hashes.
        Set<RoleDb> normalizedSubRoles = (subRoles == null ? Collections.emptySet() : new HashSet<>(subRoles));

        return Objects.hash(id, roleName, roleType, tenantId, displayName, description, isRoleEnabled, normalizedSubRoles);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("RoleDb{");
        sb.append("id=").append(id);
        sb.append(", roleName='").append(roleName).append('\'');
        sb.append(", roleType='").append(roleType).append('\'');
        sb.append(", tenantId='").append(tenantId).append('\'');
        sb.append(", displayName='").append(displayName).append('\'');
        sb.append(", description='").append(description).append('\'');
        sb.append(", isRoleEnabled=").append(isRoleEnabled);
        // Appends the list's own toString, which calls each sub-role's toString in turn.
        sb.append(", subRoles=").append(subRoles);
        sb.append('}');
        return sb.toString();
    }
}
