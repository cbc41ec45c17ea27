/*
 * Maps one row of the UGS_MigrationGroupInfo table to the MigrationGroupInfo model. Each row holds
 * a tenant, a provisioning configuration, a group's resource id in the target system and the
 * group's identifying info. Because @Id sits on a getter, JPA uses property access, so any new
 * mapping annotation must go on the getter. Every mapped column is marked updatable=false, so
 * values are written at insert and later changes made through the setters are not written by an
 * update.
 */
package com.vmware.vidm.usergroup.datastore.entity.migration;

import com.vmware.vidm.usergroup.datastore.converters.GroupIdentifyingInfoConverter;
import com.vmware.vidm.usergroup.model.migration.GroupIdentifyingInfo;
import com.vmware.vidm.usergroup.model.migration.MigrationGroupInfo;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Table;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * The quoted name keeps the table's exact case in the generated SQL. Ids come from the named
 * sequence starting at 101 and are reserved 51 per allocation, so stored ids can skip values.
 */
@Table(name = "\"UGS_MigrationGroupInfo\"")
@Entity
@SequenceGenerator(name = "idgen", sequenceName = "\"UGS_MigrationGroupInfo_internalId_seq\"", allocationSize = 51, initialValue = 101)
@ParametersAreNonnullByDefault
public class MigrationGroupInfoDb implements MigrationGroupInfo {

    private Long internalId;
    private String tenantId;
    private Integer provisioningConfigId;
    private String resourceIdInTarget;
    private GroupIdentifyingInfo info;

    @Override
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO, generator = "idgen")
    @Column(updatable = false)
    public Long getInternalId() {
        return internalId;
    }

    public void setInternalId(final Long internalId) {
        this.internalId = internalId;
    }

    @Override
    @Column(updatable = false)
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(final String tenantId) {
        this.tenantId = tenantId;
    }

    @Override
    @Column(updatable = false)
    public Integer getProvisioningConfigId() {
        return provisioningConfigId;
    }

    public void setProvisioningConfigId(final Integer provisioningConfigId) {
        this.provisioningConfigId = provisioningConfigId;
    }

    @Column(updatable = false)
    public String getResourceIdInTarget() {
        return resourceIdInTarget;
    }

    public void setResourceIdInTarget(final String resourceIdInTarget) {
        this.resourceIdInTarget = resourceIdInTarget;
    }

    /**
     * The whole identifying info is kept in one column and converted to and from the object by
     * GroupIdentifyingInfoConverter.
     */
    @Column(updatable = false)
    @Convert(converter = GroupIdentifyingInfoConverter.class)
    public GroupIdentifyingInfo getInfo() {
        return info;
    }

    public void setInfo(final GroupIdentifyingInfo info) {
        this.info = info;
    }

}
