package com.vmware.horizon.connector.management.rest.media.syncprofile.eds;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.horizon.connector.management.rest.media.syncprofile.ConnectorSyncResult;

/**
 * Result of one directory sync run as pushed by the sync library: the connector's sync result.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DirectorySyncResult {

    private ConnectorSyncResult connectorSyncResult;

    public ConnectorSyncResult getConnectorSyncResult() {
        return connectorSyncResult;
    }

    public void setConnectorSyncResult(ConnectorSyncResult connectorSyncResult) {
        this.connectorSyncResult = connectorSyncResult;
    }
}
