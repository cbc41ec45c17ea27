/*
 * Execution modes; only BATCH_DIFF changes the full-sync processor choice.
 */
package com.vmware.vidm.dirsynclib.sync;

public enum SyncExecutionMethod {
    BATCH,
    FULL,
    BATCH_DIFF
}
