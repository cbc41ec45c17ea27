/*
 * Role assignment made to a user group. It is stored in ACS_Group_Role, and its ids come from
 * ACS_Group_Role_id_seq through the base class's "idgen" generator. groupId is the written column,
 * and group is a read-only join to the group's id. The domain is kept alongside the group id.
 * Resource groups load eagerly through ACS_Group_Role_Assignment_Resource_Group, which is keyed by
 * assignment id.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.vmware.vidm.audit.annotations.Auditable;
import com.vmware.vidm.audit.annotations.SuppressAudit;
import com.vmware.vidm.usergroup.datastore.entity.GroupDb;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.JoinTable;
import jakarta.persistence.ManyToMany;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

@Auditable
@Entity
@Table(name = "ACS_Group_Role")
@SequenceGenerator(name = "idgen", sequenceName = "ACS_Group_Role_id_seq")
public class GroupRoleAssignmentDb extends BaseRoleAssignment {

    /**
     * This column is the written link to the group. Change it, not group, to reassign.
     */
    private UUID groupId;
    private String domain;
    private GroupDb group;

    public UUID getGroupId() {
        return groupId;
    }

    public void setGroupId(final UUID groupId) {
        this.groupId = groupId;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Stores the given value as the domain unchanged; null is allowed.
     */
    public void setDomain(final String acct) {
        this.domain = acct;
    }

    /**
     * Read-only and excluded from audit. JsonBackReference makes Jackson leave this property out
     * when serializing an assignment.
     */
    @ManyToOne
    @JoinColumn(name = "groupId", referencedColumnName = "id", insertable = false, updatable = false)
    @JsonBackReference
    @SuppressAudit
    public GroupDb getGroup() {
        return group;
    }

    public void setGroup(GroupDb group) {
        this.group = group;
    }

    /**
     * Overrides the base class's Transient mapping with an eager ManyToMany, so fetching an
     * assignment also fetches its resource groups.
     */
    @Override
    @ManyToMany(fetch = FetchType.EAGER)
    @JoinTable(
            name = "ACS_Group_Role_Assignment_Resource_Group",
            joinColumns = @JoinColumn(name = "assignmentId", referencedColumnName = "id"),
            inverseJoinColumns = @JoinColumn(name = "resourceId", referencedColumnName = "id")
    )
    public Set<ResourceGroupDb> getResourceGroups() {
        return super.getResourceGroups();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || this.getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        // Reached only after the class and all base fields match. Then the group id, domain and
        // loaded group must also match.
        final GroupRoleAssignmentDb that = (GroupRoleAssignmentDb) o;

        return Objects.equals(groupId, that.groupId) &&
                Objects.equals(domain, that.domain) &&
                Objects.equals(group, that.group);
    }

    @Override
    public int hashCode() {
        // Folds in the base hash so it stays consistent with equals.
        return Objects.hash(super.hashCode(), groupId, domain, group);
    }

}
