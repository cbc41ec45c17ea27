/*
 * Serializable record of one user's membership in one group, keyed by both external ids, with an
 * optional flag telling whether the membership is direct. Null fields are left out of the JSON,
 * and the flag is written under the name "direct". getMembershipDirectness turns the flag into the
 * enum and keeps null as null.
 */
package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Represents user/group membership, identified by the user's and the group's external ids.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a membership of a group")
public class SyncUserGroupMembership implements SyncableEntity {
    private String userExternalId;

    private String groupExternalId;

    /**
     * Boolean, not boolean, so an unknown directness stays null; the two-argument constructor
     * leaves it null, and NON_NULL then omits it from output.
     */
    @JsonProperty("direct")
    private Boolean isDirect;

    @SuppressWarnings("unused")
    private SyncUserGroupMembership() {}

    public SyncUserGroupMembership(String userExternalId, String groupExternalId) {
        this.userExternalId = userExternalId;
        this.groupExternalId = groupExternalId;
    }

    public SyncUserGroupMembership(String userExternalId, String groupExternalId, Boolean isDirect) {
        this(userExternalId, groupExternalId);
        this.isDirect = isDirect;
    }

    @Schema(description = "This returns the group's externalId.")
    public String getGroupExternalId() {
        return groupExternalId;
    }


    @Schema(description = "This returns the user's externalId.")
    public String getUserExternalId() {
        return userExternalId;
    }

    @Schema(description = "This returns whether the user is a direct member of the group or indirect.")
    public Boolean getDirect() {
        return  isDirect;
    }

    @Override
    @JsonIgnore
    public String getId() {
        // The group id comes before the user id, e.g. group "g1" and user "u1" give
        // "SyncUserGroupMembershipg1-u1".
        return getClass().getSimpleName() + groupExternalId + "-" + userExternalId;
    }

    @JsonIgnore
    public MembershipDirectness getMembershipDirectness() {
        // Null means no directness was given, so no enum value is chosen; TRUE maps to DIRECT and
        // FALSE to INDIRECT.
        if (null == getDirect()) {
            return null;
        }
        return getDirect().equals(Boolean.TRUE) ? MembershipDirectness.DIRECT : MembershipDirectness.INDIRECT;
    }
}
