/*
 * Describes the per-tenant record that tracks one resource's provisioning under a configuration:
 * the resource's internal id and type, its id in the target, desired and current hashes,
 * timestamps and an optional last error. Each with* default method calls the matching setter and
 * returns the same instance, so chained calls mutate one object. getPublisherProcessedTime has no
 * setter or with* method here, so through this interface it can only be read.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.TenantEntity;

import jakarta.annotation.Nullable;

import java.time.LocalDateTime;

public interface ProvisioningState extends TenantEntity<ProvisioningState> {

    Long getInternalId();
    void setInternalId(Long internalId);

    /**
     * Internal id of the provisioned resource; getResourceType gives its kind (user, group,
     * directory, membership or attribute alias).
     */
    Long getResourceInternalId();
    void setResourceInternalId(Long resourceInternalId);

    ProvisioningResourceType getResourceType();
    void setResourceType(ProvisioningResourceType resourceType);

    Integer getConfigId();
    void setConfigId(Integer configId);

    /**
     * Identifier the target side uses for the resource, kept apart from the internal ids.
     */
    String getResourceIdInTarget();
    void setResourceIdInTarget(String resourceIdInTarget);

    Long getUserProvStateInternalId();
    void setUserProvStateInternalId(Long userProvStateInternalId);

    Long getGroupProvStateInternalId();
    void setGroupProvStateInternalId(Long groupProvStateInternalId);

    /**
     * The desired and current hashes are stored side by side but not compared here;
     * getDesiredHashUpdateTime carries a separate timestamp for the desired one.
     */
    String getDesiredHash();
    void setDesiredHash(String desiredHash);

    String getCurrentHash();
    void setCurrentHash(String currentHash);

    LocalDateTime getResourceCreateTime();
    void setResourceCreateTime(LocalDateTime resourceCreateTime);

    LocalDateTime getResourceUpdateTime();
    void setResourceUpdateTime(LocalDateTime resourceUpdateTime);

    LocalDateTime getCreatedDate();
    void setCreatedDate(LocalDateTime createdDate);

    LocalDateTime getDesiredHashUpdateTime();
    void setDesiredHashUpdateTime(LocalDateTime desiredHashUpdateTime);

    LocalDateTime getPublisherProcessedTime();

    String getDisplayName();
    void setDisplayName(String displayName);

    /**
     * Null when no error is recorded; the setter accepts null as well.
     */
    @Nullable
    ProvisioningStateLastError getProvisioningStateLastError();
    void setProvisioningStateLastError(@Nullable ProvisioningStateLastError provisioningStateLastError);

    default ProvisioningState withInternalId(Long internalId) {
        setInternalId(internalId);
        return this;
    }

    default ProvisioningState withResourceInternalId(Long resourceInternalId) {
        setResourceInternalId(resourceInternalId);
        return this;
    }

    default ProvisioningState withResourceType(ProvisioningResourceType resourceType) {
        setResourceType(resourceType);
        return this;
    }

    default ProvisioningState withConfigId(Integer configId) {
        setConfigId(configId);
        return this;
    }

    default ProvisioningState withResourceIdInTarget(String resourceIdInTarget) {
        setResourceIdInTarget(resourceIdInTarget);
        return this;
    }

    default ProvisioningState withDisplayName(String displayName) {
        setDisplayName(displayName);
        return this;
    }

    /**
     * These link other provisioning states by Long internal id only; the UUID forms are in
     * ProvisioningStateDetails.
     */
    default ProvisioningState withUserProvStateInternalId(Long userProvStateInternalId) {
        setUserProvStateInternalId(userProvStateInternalId);
        return this;
    }

    default ProvisioningState withGroupProvStateInternalId(Long groupProvStateInternalId) {
        setGroupProvStateInternalId(groupProvStateInternalId);
        return this;
    }

    default ProvisioningState withDesiredHash(String desiredHash) {
        setDesiredHash(desiredHash);
        return this;
    }

    default ProvisioningState withCurrentHash(String currentHash) {
        setCurrentHash(currentHash);
        return this;
    }

    default ProvisioningState withResourceCreateTime(LocalDateTime resourceCreateTime) {
        setResourceCreateTime(resourceCreateTime);
        return this;
    }

    default ProvisioningState withResourceUpdateTime(LocalDateTime resourceUpdateTime) {
        setResourceUpdateTime(resourceUpdateTime);
        return this;
    }

    default ProvisioningState withCreatedDate(LocalDateTime createdDate) {
        setCreatedDate(createdDate);
        return this;
    }

    default ProvisioningState withDesiredHashUpdateTime(LocalDateTime desiredHashUpdateTime) {
        setDesiredHashUpdateTime(desiredHashUpdateTime);
        return this;
    }

}
