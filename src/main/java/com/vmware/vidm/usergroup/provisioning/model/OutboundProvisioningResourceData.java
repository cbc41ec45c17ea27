/*
 * Mutable description of the object being provisioned and of an optional linked object, given by
 * id, name and type. JavaBean setters and chainable with-methods write the same fields, so either
 * style can fill an instance. The linked object type has a getter and withLinkedObjectType but no
 * setter. Both ids may be null, and nothing here validates or links the fields to each other.
 */
package com.vmware.vidm.usergroup.provisioning.model;

import com.vmware.vidm.usergroup.model.business.ProvisioningResourceType;

import jakarta.annotation.Nullable;

import java.util.UUID;

public class OutboundProvisioningResourceData {
    /**
     * Null when the object has no known id yet.
     */
    @Nullable
    private UUID objectId;
    private String objectName;
    @Nullable
    private UUID linkedObjectId;
    @Nullable
    private String linkedObjectName;
    /**
     * Can only be set through withLinkedObjectType.
     */
    private ProvisioningResourceType linkedObjectType;

    @Nullable
    public UUID getObjectId() {
        return objectId;
    }

    public void setObjectId(UUID objectId) {
        this.objectId = objectId;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public ProvisioningResourceType getLinkedObjectType() {
        return linkedObjectType;
    }

    @Nullable
    public UUID getLinkedObjectId() {
        return linkedObjectId;
    }

    public void setLinkedObjectId(UUID linkedObjectId) {
        this.linkedObjectId = linkedObjectId;
    }

    public String getLinkedObjectName() {
        return linkedObjectName;
    }

    public void setLinkedObjectName(String linkedObjectName) {
        this.linkedObjectName = linkedObjectName;
    }

    /**
     * Returns this so several with-calls can be chained on one new instance.
     */
    public OutboundProvisioningResourceData withObjectId(UUID objectId) {
        this.objectId = objectId;
        return this;
    }

    public OutboundProvisioningResourceData withObjectName(String objectName) {
        this.objectName = objectName;
        return this;
    }

    public OutboundProvisioningResourceData withLinkedObjectId(UUID linkedObjectId) {
        this.linkedObjectId = linkedObjectId;
        return this;
    }

    public OutboundProvisioningResourceData withLinkedObjectName(String linkedObjectName) {
        this.linkedObjectName = linkedObjectName;
        return this;
    }

    /**
     * Only writer for linkedObjectType.
     */
    public OutboundProvisioningResourceData withLinkedObjectType(ProvisioningResourceType linkedObjectType) {
        this.linkedObjectType = linkedObjectType;
        return this;
    }

}
