/*
 * Carries the groups chosen for a directory sync: a map from DN to the group data found there,
 * plus a flag for pulling in nested groups and their members. Unknown JSON properties are ignored
 * on input, and the class advertises its own vendor media type. Equality and hashing combine the
 * parent type's state with both fields, so two requests differ if either the flag or any map entry
 * differs.
 */
package com.vmware.vidm.usergroup.broker.connector.group;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.Map;
import java.util.Objects;

@Schema(
        name = "LdapGroupSyncInfoMedia",
        description = "Media type for Identity Group Info.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapGroupSyncInfoMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE =
            "application/vnd.vmware.vidm.usergroup.directory.sync.profile.groups+json";

    /**
     * Defaults to false, so a request body that omits the property leaves nested groups and
     * members out.
     */
    private boolean includeNestedGroupsAndMembers = false;
    private Map<String, @Valid LdapIdentityGroup> identityGroupInfo;

    @Schema(
            description =
                    "Include nested group members."
                            + " If not provided in the request, the default value is false",
            example = "false")
    public boolean isIncludeNestedGroupsAndMembers() {
        return this.includeNestedGroupsAndMembers;
    }

    public void setIncludeNestedGroupsAndMembers(boolean includeNestedGroupsAndMembers) {
        this.includeNestedGroupsAndMembers = includeNestedGroupsAndMembers;
    }

    @Schema(description = "Mapping between Dn and identity group data")
    public Map<String, LdapIdentityGroup> getIdentityGroupInfo() {
        return identityGroupInfo;
    }

    public void setIdentityGroupInfo(Map<String, LdapIdentityGroup> identityGroupInfo) {
        this.identityGroupInfo = identityGroupInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        LdapGroupSyncInfoMedia that = (LdapGroupSyncInfoMedia) o;
        return this.includeNestedGroupsAndMembers == that.includeNestedGroupsAndMembers
                && Objects.equals(identityGroupInfo, that.identityGroupInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), includeNestedGroupsAndMembers, identityGroupInfo);
    }
}
