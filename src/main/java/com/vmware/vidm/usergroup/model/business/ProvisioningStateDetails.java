/*
 * Extends a provisioning state with UUID forms of the resource id and the linked user and group
 * provisioning-state ids, alongside the inherited Long internal ids.
 */
package com.vmware.vidm.usergroup.model.business;

import java.util.UUID;

public interface ProvisioningStateDetails extends ProvisioningState {

    UUID getResourceId();
    void setResourceId(UUID uuid);

    UUID getUserProvStateId();
    void setUserProvStateId(UUID userProvStateId);

    UUID getGroupProvStateId();
    void setGroupProvStateId(UUID groupProvStateId);

}
