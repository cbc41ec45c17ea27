/*
 * Entity linking a group's external id to a parent group's external id, with getters, setters and
 * an id built from both.
 */
package com.vmware.vidm.dirsynclib.gateway.models;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncGroupParent implements SyncableEntity {
  private String groupExternalId;
  private String parentExternalId;
  
  /**
   * No-argument constructor for reflective creation such as Jackson deserialization; other callers
   * use the two-argument form.
   */
  private SyncGroupParent() {}

  public SyncGroupParent(String groupExternalId, String parentExternalId) {
    this.groupExternalId = groupExternalId;
    this.parentExternalId = parentExternalId;
  }

  /**
   * @return the groupExternalId
   */
  public String getGroupExternalId() {
    return groupExternalId;
  }

  /**
   * @param groupExternalId
   *          the groupExternalId to set
   */
  public void setGroupExternalId(String groupExternalId) {
    this.groupExternalId = groupExternalId;
  }

  /**
   * @param parentExternalId
   *          the parentExternalId to set
   */
  public void setParentExternalId(String parentExternalId) {
    this.parentExternalId = parentExternalId;
  }

  /**
   * @return the parentExternalId
   */
  public String getParentExternalId() {
    return parentExternalId;
  }

  @Override
  @JsonIgnore
  public String getId() { 
    // The dash separates the two ids, e.g. g1 and p1 give SyncGroupParentg1-p1; the left side is
    // already a String, so '-' is appended as a character, not added as a number.
    return this.getClass().getSimpleName() + groupExternalId + '-' + parentExternalId;
  }
}
