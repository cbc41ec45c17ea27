/*
 * Data holder for one sync run as returned over the API. It carries an overall result string and
 * message key, per-run counts in a nested SyncRunResult, the trigger type and method, and a
 * timestamp. Every field is a nullable reference and is read and written through plain getters and
 * setters, with no checks. Unknown JSON keys are ignored when reading.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Model representation of a sync execution
 */
@Schema(name = "SyncExecutionMedia", description = "Represents a sync execution")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncExecutionMedia {

  public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.ldapsyncexecution+json";

  /**
   * Appears in JSON as "syncExecutionUUID" because the getter carries the property rename. Jackson
   * applies the rename to the whole property, so the setter reads the same key.
   */
  private UUID syncExecutionUuid;
  private String syncResult;
  /**
   * The array is stored and returned as the same reference. A caller that changes it after
   * setKeyArgs changes this object's state too.
   */
  private String[] keyArgs;
  /**
   * Integer here, while SyncRunResult keeps its own numAlerts as a Long. The two values are
   * separate fields and are never synchronized.
   */
  private Integer numAlerts;
  private SyncRunResult syncRunResult;
  /**
   * LocalDateTime holds no zone or offset, so the reader must already know the time base.
   */
  private LocalDateTime timeStamp;
  private String syncType;
  private Boolean success;
  private SyncExecutionMethod syncExecutionMethod;
  private String syncResultMessageKey;

  /**
   * READ_ONLY affects only the generated schema. The setter still lets server code, or a
   * deserializer, assign the id.
   */
  @Schema(description = "Uniquely identifies the sync execution", example = "361e6192-6ef4-4d59-b243-66a4e732177b",
          accessMode = Schema.AccessMode.READ_ONLY)
  @JsonProperty("syncExecutionUUID")
  public UUID getSyncExecutionUuid() {
    return this.syncExecutionUuid;
  }

  public void setSyncExecutionUuid(UUID id) {
    this.syncExecutionUuid = id;
  }

  public String getSyncResult() {
    return syncResult;
  }

  public void setSyncResult(String syncResult) {
    this.syncResult = syncResult;
  }

  public String[] getKeyArgs() {
    return keyArgs;
  }

  public void setKeyArgs(String[] keyArgs) {
    this.keyArgs = keyArgs;
  }

  public Integer getNumAlerts() {
    return numAlerts;
  }

  public void setNumAlerts(Integer numAlerts) {
    this.numAlerts = numAlerts;
  }

  public SyncRunResult getSyncRunResult() {
    return syncRunResult;
  }

  public void setSyncRunResult(SyncRunResult syncRunResult) {
    this.syncRunResult = syncRunResult;
  }

  public LocalDateTime getTimeStamp() {
    return timeStamp;
  }

  public void setTimeStamp(LocalDateTime timeStamp) {
    this.timeStamp = timeStamp;
  }

  public String getSyncType() {
    return syncType;
  }

  public void setSyncType(String syncType) {
    this.syncType = syncType;
  }

  public Boolean getSuccess() {
    return success;
  }

  public void setSuccess(Boolean success) {
    this.success = success;
  }

  public SyncExecutionMethod getSyncExecutionMethod() {
    return syncExecutionMethod;
  }

  public void setSyncExecutionMethod(SyncExecutionMethod syncExecutionMethod) {
    this.syncExecutionMethod = syncExecutionMethod;
  }

  public String getSyncResultMessageKey() {
    return syncResultMessageKey;
  }

  public void setSyncResultMessageKey(String syncResultMessageKey) {
    this.syncResultMessageKey = syncResultMessageKey;
  }
}
