/*
 * Pairs one directory group with whether the caller selected it; LdapIdentityGroup keeps a list of
 * these per base DN.
 */
package com.vmware.vidm.usergroup.broker.connector.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@Schema(name = "LdapMappedGroupData", description = "Represents " +
        "a ldap mapped group data")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapMappedGroupData {

    @NotNull
    @Valid
    private LdapMappedGroup mappedGroup;
    /**
     * Read and written in JSON as selected, and defaults to false when the property is absent.
     */
    private boolean isSelected;

    @Schema(description = "Information about a group in the base DN")
    public LdapMappedGroup getMappedGroup() {
        return mappedGroup;
    }

    public void setMappedGroup(LdapMappedGroup mappedGroup) {
        this.mappedGroup = mappedGroup;
    }

    @Schema(description = "Check if the group is selected")
    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
