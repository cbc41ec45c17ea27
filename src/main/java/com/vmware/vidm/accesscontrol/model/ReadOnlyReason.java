/*
 * Lists the reasons a ReadOnlyInfo record can carry for its read-only status.
 */
package com.vmware.vidm.accesscontrol.model;

public enum ReadOnlyReason {
  MIGRATION,
  DEFAULT
}
