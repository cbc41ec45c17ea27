/*
 * JAXB-annotated media type holding the alerts raised during one sync execution, tied together by
 * that execution's UUID.
 */
package com.vmware.vidm.dirsynclib.model.syncprofile;

import com.vmware.vidm.common.media.AbstractMediaType;

import jakarta.xml.bind.annotation.XmlRootElement;
import jakarta.xml.bind.annotation.XmlType;

import java.util.List;
import java.util.UUID;

/**
 * Both the root element and the type are placed in the same XML namespace.
 */
@XmlRootElement(namespace = "http://www.vmware.com/hws/v2.0")
@XmlType(namespace = "http://www.vmware.com/hws/v2.0")
public class ConnectorSyncAlerts extends AbstractMediaType {
    /**
     * Vendor JSON media type identifying this payload.
     */
    public static final String MEDIA_TYPE_NAME = "application/vnd.vmware.horizon.manager.connector.directory.sync.alerts+json";
    private UUID syncExecutionUuid;
    /**
     * Null until setAlerts is called; no empty list is created by default.
     */
    private List<ConnectorAlerts> alerts;

    public UUID getSyncExecutionUuid() {
        return syncExecutionUuid;
    }

    public void setSyncExecutionUuid(UUID syncExecutionUuid) {
        this.syncExecutionUuid = syncExecutionUuid;
    }

    public List<ConnectorAlerts> getAlerts() {
        return alerts;
    }

    public void setAlerts(List<ConnectorAlerts> alerts) {
        this.alerts = alerts;
    }
}
