/*
 * Counts of users and groups added, updated and removed in one sync run, plus an alert count and
 * the run's end time. It is embedded in SyncExecutionMedia. It is a plain bean with no validation,
 * and it keeps no total: any sum has to be built from the six counters.
 */
package com.vmware.vidm.usergroup.broker.connector;

import java.time.LocalDateTime;

public class SyncRunResult {
  /**
   * All counters are boxed Longs, so a count that was never set reads as null, not zero. Callers
   * that add counters together must handle null.
   */
  private Long userAdd;
  private Long userUpdate;
  private Long userRemove;
  private Long groupAdd;
  private Long groupUpdate;
  private Long groupRemove;
  /**
   * Long here, while SyncExecutionMedia keeps its own numAlerts as an Integer. Copying this value
   * across needs a narrowing conversion.
   */
  private Long numAlerts;
  /**
   * A zone-less LocalDateTime, like the timestamp on SyncExecutionMedia.
   */
  private LocalDateTime syncEndTime;

  public Long getUserAdd() {
    return userAdd;
  }

  public void setUserAdd(Long userAdd) {
    this.userAdd = userAdd;
  }

  public Long getUserUpdate() {
    return userUpdate;
  }

  public void setUserUpdate(Long userUpdate) {
    this.userUpdate = userUpdate;
  }

  public Long getUserRemove() {
    return userRemove;
  }

  public void setUserRemove(Long userRemove) {
    this.userRemove = userRemove;
  }

  public Long getGroupAdd() {
    return groupAdd;
  }

  public void setGroupAdd(Long groupAdd) {
    this.groupAdd = groupAdd;
  }

  public Long getGroupUpdate() {
    return groupUpdate;
  }

  public void setGroupUpdate(Long groupUpdate) {
    this.groupUpdate = groupUpdate;
  }

  public Long getGroupRemove() {
    return groupRemove;
  }

  public void setGroupRemove(Long groupRemove) {
    this.groupRemove = groupRemove;
  }

  public Long getNumAlerts() {
    return numAlerts;
  }

  public void setNumAlerts(Long numAlerts) {
    this.numAlerts = numAlerts;
  }

  public LocalDateTime getSyncEndTime() {
    return syncEndTime;
  }

  public void setSyncEndTime(LocalDateTime syncEndTime) {
    this.syncEndTime = syncEndTime;
  }

}
