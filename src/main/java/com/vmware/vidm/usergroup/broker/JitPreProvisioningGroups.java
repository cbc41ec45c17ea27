/*
 * Holds the JIT pre-provisioning switch and the list of domain and group entries it applies to.
 * Validation cascades into each list entry, and the with-methods let callers build it in one
 * chained expression.
 */
package com.vmware.vidm.usergroup.broker;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.List;

@Schema( description = "Configuration for JIT pre-provisioning groups" )
public class JitPreProvisioningGroups {
    /**
     * A Boolean wrapper, so null means the flag was not given. Nothing here ties it to whether the
     * list is empty.
     */
    private Boolean preProvisionedGroupsEnabled;
    private List<@Valid PreProvisionedGroupsTO> preProvisionedGroups;

    @Schema( description = "To enable pre-provisioned groups, set the parameter to true", example = "true")
    public Boolean getPreProvisionedGroupsEnabled() {
        return preProvisionedGroupsEnabled;
    }

    public void setPreProvisionedGroupsEnabled(Boolean preProvisionedGroupsEnabled) {
        this.preProvisionedGroupsEnabled = preProvisionedGroupsEnabled;
    }

    @Schema( description = "List of pre provisioned groups associated with the directory.")
    public List<PreProvisionedGroupsTO> getPreProvisionedGroups() {
        return preProvisionedGroups;
    }

    public void setPreProvisionedGroups(List<PreProvisionedGroupsTO> preProvisionedGroups) {
        this.preProvisionedGroups = preProvisionedGroups;
    }

    /**
     * Calls the setter and returns this for chaining.
     */
    public JitPreProvisioningGroups withPreProvisionedGroupsEnabled(Boolean preProvisionedGroupsEnabled) {
        setPreProvisionedGroupsEnabled(preProvisionedGroupsEnabled);
        return this;
    }

    public JitPreProvisioningGroups withPreProvisionedGroups(List<PreProvisionedGroupsTO> preProvisionedGroups) {
        setPreProvisionedGroups(preProvisionedGroups);
        return this;
    }
}
