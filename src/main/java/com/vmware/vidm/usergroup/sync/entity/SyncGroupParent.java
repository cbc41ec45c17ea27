/*
 * Serializable record of one link from a group to its parent group, each named by its external id.
 * The id combines the class name with both ids, group first.
 */
package com.vmware.vidm.usergroup.sync.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Sync entity for transferring parent and group relationship.")
public class SyncGroupParent implements SyncableEntity {
    private String groupExternalId;
    private String parentExternalId;

    @SuppressWarnings("unused")
    private SyncGroupParent() {
    }

    /**
     * Either id may be null here; nothing is checked.
     */
    public SyncGroupParent(String groupExternalId, String parentExternalId) {
        this.groupExternalId = groupExternalId;
        this.parentExternalId = parentExternalId;
    }

    @Schema(description = "This returns the group's externalId.")
    public String getGroupExternalId() {
        return groupExternalId;
    }

    public void setGroupExternalId(String groupExternalId) {
        this.groupExternalId = groupExternalId;
    }

    public void setParentExternalId(String parentExternalId) {
        this.parentExternalId = parentExternalId;
    }

    @Schema(description = "This returns the parent group's externalId.")
    public String getParentExternalId() {
        return parentExternalId;
    }

    @Override
    @JsonIgnore
    public String getId() {
        // Example: group "g1" with parent "p1" gives "SyncGroupParentg1-p1".
        return getClass().getSimpleName() + groupExternalId + "-" + parentExternalId;
    }
}
