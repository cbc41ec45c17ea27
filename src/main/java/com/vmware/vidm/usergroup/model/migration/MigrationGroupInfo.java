/*
 * Describes a tenant-scoped group record used in migration. It ties an internal id and a
 * provisioning config id to the group's identifying info and to its resource id in the target. The
 * default with-methods call the matching setter and return the same instance, so chaining changes
 * the receiver in place.
 */
package com.vmware.vidm.usergroup.model.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.usergroup.model.TenantEntity;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * When the record is read from JSON, unknown properties are skipped instead of failing. By
 * default, parameters are treated as non-null for analysis tools.
 */
@ParametersAreNonnullByDefault
@JsonIgnoreProperties(ignoreUnknown = true)
public interface MigrationGroupInfo extends TenantEntity<MigrationGroupInfo> {
    Long getInternalId();

    void setInternalId(Long internalId);

    Integer getProvisioningConfigId();

    void setProvisioningConfigId(Integer provisioningConfigId);

    String getResourceIdInTarget();

    void setResourceIdInTarget(String id);

    GroupIdentifyingInfo getInfo();

    void setInfo(GroupIdentifyingInfo info);

    /**
     * Mutates this object rather than building a copy, so the returned reference is the receiver
     * itself.
     */
    default MigrationGroupInfo withResourceIdInTarget(String id) {
        setResourceIdInTarget(id);
        return this;
    }

    default MigrationGroupInfo withInfo(GroupIdentifyingInfo info) {
        setInfo(info);
        return this;
    }

    default MigrationGroupInfo withProvisioningConfigId(Integer id) {
        setProvisioningConfigId(id);
        return this;
    }
}
