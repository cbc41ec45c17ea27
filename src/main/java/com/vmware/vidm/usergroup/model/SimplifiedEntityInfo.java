/*
 * Immutable triple of an entity's internal number, UUID and name, fixed at construction with no
 * setters. The constructor makes no null checks, so any of the three may be null.
 */
package com.vmware.vidm.usergroup.model;

import java.util.UUID;

public class SimplifiedEntityInfo {

    private final Long entityId;

    private final UUID entityUuid;

    private final String entityName;

    public SimplifiedEntityInfo(Long entityId, UUID entityUuid, String entityName) {
        this.entityId = entityId;
        this.entityUuid = entityUuid;
        this.entityName = entityName;
    }

    public Long getEntityId() {
        return entityId;
    }

    public UUID getEntityUuid() {
        return entityUuid;
    }

    public String getEntityName() {
        return entityName;
    }
}
