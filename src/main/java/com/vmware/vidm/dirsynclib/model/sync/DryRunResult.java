package com.vmware.vidm.dirsynclib.model.sync;

/**
 * Result of running a sync profile without syncing.
 */
public class DryRunResult {

}
