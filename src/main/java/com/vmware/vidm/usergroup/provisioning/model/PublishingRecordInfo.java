package com.vmware.vidm.usergroup.provisioning.model;

import com.vmware.vidm.usergroup.model.Processable;
import com.vmware.vidm.usergroup.model.business.ProvisioningState;

import jakarta.annotation.Nullable;

/**
 * Container holding information for the linking between a resource and a Provisioning State
 * @param <T> the type of resource being represented.
 */
public class PublishingRecordInfo<T extends Processable> {
    /**
     * Links a resource to its provisioning state, plus target ids of prerequisite resources
     * already published.
     */
    private ProvisioningState provisioningState;
    private T resource;
    //useful when publishing additional prerequisite resources (like User for an Outbound Provisioning State of
    //type GROUP)
    private String userResourceIdInTarget;
    //useful when publishing additional prerequisite resources (like Group for an Outbound Provisioning State of
    //type GROUP_MEMBERSHIP)
    private String groupResourceIdInTarget;
    private OutboundProvisioningResourceData outboundProvisioningResourceData;

    public ProvisioningState getProvisioningState() {
        return provisioningState;
    }

    public T getResource() {
        return resource;
    }

    public PublishingRecordInfo<T> withProvisioningState(ProvisioningState provisioningState) {
        this.provisioningState = provisioningState;
        return this;
    }

    public PublishingRecordInfo<T> withResource(T resource) {
        this.resource = resource;
        return this;
    }

    /**
     * Null until withUserResourceIdInTarget is called. It is only set when a prerequisite user is
     * involved.
     */
    @Nullable
    public String getUserResourceIdInTarget() {
        return userResourceIdInTarget;
    }

    /**
     * Null until withGroupResourceIdInTarget is called. It is only set when a prerequisite group
     * is involved.
     */
    @Nullable
    public String getGroupResourceIdInTarget() {
        return groupResourceIdInTarget;
    }

    @Nullable
    public OutboundProvisioningResourceData getOutboundProvisioningResourceData() {
        return outboundProvisioningResourceData;
    }

    /**
     * Returns the raw type, so a chain continuing after this call loses the T type argument. The
     * same applies to the next two methods.
     */
    public PublishingRecordInfo withUserResourceIdInTarget(String userResourceInTarget) {
        this.userResourceIdInTarget = userResourceInTarget;
        return this;
    }

    public PublishingRecordInfo withGroupResourceIdInTarget(String groupResourceInTarget) {
        this.groupResourceIdInTarget = groupResourceInTarget;
        return this;
    }

    public PublishingRecordInfo withOutboundProvisioningResourceData(OutboundProvisioningResourceData outboundProvisioningResourceData) {
        this.outboundProvisioningResourceData = outboundProvisioningResourceData;
        return this;
    }

}
