/*
 * Mutable model that pairs a migration run's UUID with a string of metadata.
 */
package com.vmware.vidm.migration.datastore.model;

import java.util.UUID;

public interface MetaData {
    public UUID getRunId();
    public void setRunId(UUID runId);
    public String getMetaData();
    public void setMetaData(String metaData);
}
