/*
 * Holds the groups found under one base DN, each wrapped with its own selection flag, together
 * with a selection flag and counters for the DN as a whole. The class-level custom constraint and
 * the @Valid on list elements make validation reach into each wrapped group and its required
 * fields.
 */
package com.vmware.vidm.usergroup.broker.connector.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.usergroup.validation.ValidMappedGroupData;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.List;

@Schema(name = "LdapIdentityGroup", description = "Represents a LdapIdentityGroup")
@JsonIgnoreProperties(ignoreUnknown = true)
@ValidMappedGroupData
public class LdapIdentityGroup {

    private List<@Valid LdapMappedGroupData> mappedGroupData;
    /**
     * Exposed to JSON as selected, since the accessors are named isSelected and setSelected.
     */
    private boolean isSelected;
    /**
     * Both counters default to 0 and are set independently; nothing in this class derives them
     * from mappedGroupData, so for a list of 3 with one selected entry a caller must set
     * numSelected to 1 and numTotal to 3 itself.
     */
    private int numSelected;
    private int numTotal;

    @Schema(
            description = "List of LDAP groups in the base DN. Should not be empty list.",
            requiredMode = Schema.RequiredMode.REQUIRED)
    public List<LdapMappedGroupData> getMappedGroupData() {
        return mappedGroupData;
    }

    public void setMappedGroupData(List<LdapMappedGroupData> mappedGroupData) {
        this.mappedGroupData = mappedGroupData;
    }

    @Schema(description = "Check if groups are selected in the base DN", example = "true")
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }

    @Schema(description = "Num of selected groups in the base DN", example = "1")
    public int getNumSelected() {
        return numSelected;
    }

    public void setNumSelected(int numSelected) {
        this.numSelected = numSelected;
    }

    @Schema(description = "Num of total groups in the base DN")
    public int getNumTotal() {
        return numTotal;
    }

    public void setNumTotal(int numTotal) {
        this.numTotal = numTotal;
    }
}
