/*
 * Pairs a provisioning resource type with a count, read and written only through plain getters and
 * setters.
 */
package com.vmware.vidm.usergroup.model;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

public interface ProvisioningStateCountByResourceType {

    ProvisioningResourceType getResourceType();

    Integer getCount();

    void setResourceType(ProvisioningResourceType resourceType);

    void setCount(Integer count);

}
