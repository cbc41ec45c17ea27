/*
 * Wraps a single sync run status for a response body under its own media type, and is Serializable
 * so it can be passed or stored as bytes.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncRunStatusMedia implements Serializable {
  public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.syncrunstatus.response+json";
  private SyncRunStatusType syncStatus;

  public SyncRunStatusType getSyncStatus() {
    return syncStatus;
  }

  public void setSyncStatus(SyncRunStatusType syncStatus) {
    this.syncStatus = syncStatus;
  }
}
