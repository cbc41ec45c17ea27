package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The enum of the sync execution method
 */
public enum SyncExecutionMethod {

    /**
     * name() and valueOf use these exact identifiers, so renaming one changes any text derived
     * from it.
     */
    BATCH, FULL, BATCH_DIFF;

}
