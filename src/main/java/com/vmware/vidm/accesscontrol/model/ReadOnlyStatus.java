/*
 * Two-state switch used by ReadOnlyInfo to say whether read-only mode is on or off.
 */
package com.vmware.vidm.accesscontrol.model;

public enum ReadOnlyStatus {
  ON,
  OFF
}
