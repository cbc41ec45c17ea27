/*
 * Describes one role held by a subject for output: name, display name, resources, membership
 * kinds, group ids, sub-roles and an optional expiry. No field carries a validation constraint, so
 * every value may be null. membershipType is a set of MembershipType, so one role can report
 * DIRECT and GROUP together, and several fields are written under snake_case JSON names.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.role.SubRoleMedia;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;
import java.util.Set;

@Schema(description = "Represents a role assigned to a subject, including role type, name, and associated resources.")
public class SubjectRoleMedia extends AbstractMediaType {
    private String name;

    @JsonProperty("display_name")
    private String displayName;

    /**
     * A List, unlike the Set used in BaseSubjectRoleAssignmentMedia, so order and duplicates are
     * kept and affect equality.
     */
    private List<String> resources;
    @JsonProperty("membership_type")
    private Set<MembershipType> membershipType;
    @JsonProperty("group_ids")
    private Set<String> groupIds;
    /**
     * SubRoleMedia elements compare with their own equals, so list equality depends on that class
     * and on order.
     */
    @JsonProperty("sub_roles")
    private List<SubRoleMedia> subRoles;
    /**
     * Stored as given; nothing here interprets its unit or checks that it lies in the future.
     */
    @JsonProperty("expires_at")
    private Long expiresAt;

    @Schema(description = "The name of the role", example = "admin")
    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }

    @Schema(description = "The display name of the role", example = "Administrator")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "List of resources associated with the role")
    public List<String> getResources() {
        return resources;
    }

    public void setResources(final List<String> resources) {
        this.resources = resources;
    }

    @Schema(description = "The membership type of the subject. Can be 'group' and/or 'direct' to specify if the role " +
            "is assigned via group or directly.", example = "[\"DIRECT\", \"GROUP\"]")
    public Set<MembershipType> getMembershipType() {
        return membershipType;
    }

    public void setMembershipType(final Set<MembershipType> membershipType) {
        this.membershipType = membershipType;
    }

    @Schema(description = "List of group IDs to which the role is associated",
            example = "[\"groupId1\", \"groupId2\"]")
    public Set<String> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(final Set<String> groupIds) {
        this.groupIds = groupIds;
    }

    @Schema(description = "List of sub-roles assigned to the subject")
    public List<SubRoleMedia> getSubRoles() {
        return subRoles;
    }

    public void setSubRoles(final List<SubRoleMedia> subRoles) {
        this.subRoles = subRoles;
    }

    @Schema(description = "The expiration time of the role assignment in milliseconds (optional)", example =
            "1700000000000")
    public Long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(final Long expiresAt) {
        this.expiresAt = expiresAt;
    }

    /**
     * displayName is left out of the comparison, so two roles differing only in display name are
     * equal; everything else, plus AbstractMediaType's equals, must match.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final SubjectRoleMedia that = (SubjectRoleMedia) o;
        return Objects.equals(name, that.name)
                && Objects.equals(resources, that.resources)
                && Objects.equals(membershipType, that.membershipType)
                && Objects.equals(groupIds, that.groupIds)
                && Objects.equals(subRoles, that.subRoles)
                && Objects.equals(expiresAt, that.expiresAt);
    }

    /**
     * Uses the same fields as equals, without displayName, so equal objects hash alike.
     */
    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), name, resources, membershipType, groupIds, subRoles, expiresAt);
    }
}
