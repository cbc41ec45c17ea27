/*
 * Groups a JIT pre-provisioning switch with the list of pre-provisioned groups it applies to. Both
 * values are mutable and can be set through setters or chaining with methods. Nothing ties the
 * list to the flag, so groups may be present while the flag is false or null.
 */
package com.vmware.vidm.usergroup.model.broker.provisioning;

import com.vmware.vidm.usergroup.model.business.PreProvisionedGroups;

import java.util.List;

public class JitPreProvisioningGroupsTO {
    /**
     * Boxed Boolean, so null is a third state besides true and false, and unboxing it throws.
     */
    private Boolean preProvisionedGroupsEnabled;
    private List<PreProvisionedGroups> preProvisionedGroups;

    public Boolean getPreProvisionedGroupsEnabled() {
        return preProvisionedGroupsEnabled;
    }

    public void setPreProvisionedGroupsEnabled(Boolean preProvisionedGroupsEnabled) {
        this.preProvisionedGroupsEnabled = preProvisionedGroupsEnabled;
    }

    public List<PreProvisionedGroups> getPreProvisionedGroups() {
        return preProvisionedGroups;
    }

    public void setPreProvisionedGroups(List<PreProvisionedGroups> preProvisionedGroups) {
        this.preProvisionedGroups = preProvisionedGroups;
    }

    public JitPreProvisioningGroupsTO withPreProvisionedGroupsEnabled(Boolean preProvisionedGroupsEnabled) {
        this.setPreProvisionedGroupsEnabled(preProvisionedGroupsEnabled);
        return this;
    }

    public JitPreProvisioningGroupsTO withPreProvisionedGroups(List<PreProvisionedGroups> preProvisionedGroups) {
        this.setPreProvisionedGroups(preProvisionedGroups);
        return this;
    }
}
