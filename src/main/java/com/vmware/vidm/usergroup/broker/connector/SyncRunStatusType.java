/*
 * States of a sync run. Each state carries a label that getName and getValue both return, for
 * example IN_PROGRESS gives "IN-PROGRESS".
 */
package com.vmware.vidm.usergroup.broker.connector;

public enum SyncRunStatusType {
  STARTED("STARTED"),
  IN_PROGRESS("IN-PROGRESS"),
  FAILED("FAILED");

  private final String value;

  SyncRunStatusType(String value) {
    this.value = value;
  }

  public String getName() {
    return this.value;
  }

  public String getValue() {
    return value;
  }

}
