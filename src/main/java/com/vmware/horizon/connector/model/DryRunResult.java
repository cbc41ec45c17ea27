package com.vmware.horizon.connector.model;

/**
 * Result of a sync run, or of a dry run that only computes the changes: the user and group
 * changes, safeguard violations, alerts and times all come from BaseSyncRunResult.
 * SyncRunResult is built from it when the result is reported.
 */
public class DryRunResult extends BaseSyncRunResult {
}
