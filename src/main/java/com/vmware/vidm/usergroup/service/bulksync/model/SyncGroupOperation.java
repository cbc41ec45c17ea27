/*
 * Carries one group change in a bulk sync: the operation type, a version string, the group's
 * external id and its attributes as SyncAttributeTO entries, all fixed at construction.
 */
package com.vmware.vidm.usergroup.service.bulksync.model;

import java.util.List;

public class SyncGroupOperation extends BaseSyncOperation {
    private final String version;
    private final String externalId;
    private final List<SyncAttributeTO> attributes;

    public SyncGroupOperation(SyncOperationType type, String version, String externalId, List<SyncAttributeTO> attributes) {
        super(type);
        this.version = version;
        this.externalId = externalId;
        // The caller's list reference is stored as given, so later changes to that list show
        // through getAttributes.
        this.attributes = attributes;
    }

    public String getVersion() {
        return version;
    }

    public String getExternalId() {
        return externalId;
    }

    public List<SyncAttributeTO> getAttributes() {
        return attributes;
    }
}
