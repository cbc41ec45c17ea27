package com.vmware.vidm.accesscontrol.operations.components.policy.entities;

import com.vmware.vidm.common.media.AbstractMediaType;

import java.util.UUID;

/**
 * Reply of the catalog item lookup: the UUID of the catalog item.
 */
public class ResourceUUID extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.catalog.item-uuid+json";

    private UUID uuid;

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        this.uuid = uuid;
    }
}
