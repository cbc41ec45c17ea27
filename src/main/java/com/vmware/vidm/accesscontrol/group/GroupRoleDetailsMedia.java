/*
 * Describes one group together with the roles assigned to it, for JSON exchange under the media
 * type declared below. The id, name and display name are mapped to snake_case keys by
 * @JsonProperty. Equality and hashing cover the inherited state plus every field.
 */
package com.vmware.vidm.accesscontrol.group;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.accesscontrol.subject.SubjectRoleMedia;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;

@Schema(description = "Represents a group with roles and associated resources")
public class GroupRoleDetailsMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME =
        "application/vnd.vmware.horizon.manager.accesscontrol.group.roles+json";

    /**
     * Serialized as group_id rather than the Java field name; groupName and displayName are
     * renamed the same way.
     */
    @JsonProperty("group_id")
    private String groupId;

    @JsonProperty("group_name")
    private String groupName;

    @JsonProperty("display_name")
    private String displayName;
    private String domain;
    /**
     * Roles are kept as a List, so equals compares them in order, and the same roles listed in a
     * different order make two objects unequal.
     */
    private List<SubjectRoleMedia> roles;
    private String acct;

    @Schema(description = "Unique identifier of the group")
    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    @Schema(description = "Name of the group")
    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(final String groupName) {
        this.groupName = groupName;
    }

    @Schema(description = "Display name of the group")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "Domain name of the group")
    public String getDomain() {
        return domain;
    }

    public void setDomain(final String domain) {
        this.domain = domain;
    }

    @Schema(description = "List of roles assigned to the group")
    public List<SubjectRoleMedia> getRoles() {
        return roles;
    }

    public void setRoles(final List<SubjectRoleMedia> roles) {
        this.roles = roles;
    }

    @Schema(description = "Account identifier, typically the same as email", example = "group1@acme.com")
    public String getAcct() {
        return acct;
    }

    public void setAcct(final String acct)  {
        this.acct = acct;
    }

    @Override
    public boolean equals(final Object o) {
        // The exact-class check means an instance of a subclass never equals an instance of this
        // class, and the reverse.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        // The inherited state must match first, as AbstractMediaType.equals defines it.
        if (!super.equals(o)) {
            return false;
        }
        GroupRoleDetailsMedia that = (GroupRoleDetailsMedia) o;
        return Objects.equals(groupId, that.groupId) &&
                Objects.equals(groupName, that.groupName) &&
                Objects.equals(displayName, that.displayName) &&
                Objects.equals(domain, that.domain) &&
                Objects.equals(roles, that.roles) &&
                Objects.equals(acct, that.acct);
    }

    @Override
    public int hashCode() {
        // Mixes in super.hashCode and the same six fields that equals compares, so equal objects
        // hash alike.
        return Objects.hash(super.hashCode(), groupId, groupName, displayName,
                            domain, roles, acct);
    }
}
