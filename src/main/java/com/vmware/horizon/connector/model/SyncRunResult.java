package com.vmware.horizon.connector.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * The reported result of a sync run, taken from the result the run computed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SyncRunResult extends BaseSyncRunResult {

    public SyncRunResult() {
    }

    public SyncRunResult(BaseSyncRunResult result) {
        super(result);
    }
}
