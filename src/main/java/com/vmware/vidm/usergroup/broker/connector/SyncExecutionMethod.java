/*
 * Methods by which a sync execution can run, stored on SyncExecutionMedia.
 */
package com.vmware.vidm.usergroup.broker.connector;

public enum SyncExecutionMethod {
  BATCH, FULL, BATCH_DIFF
}
