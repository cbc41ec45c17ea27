package com.vmware.vidm.token.datastore;

/**
 * Class to hold all the constants needed by the datastore layer
 */
public class DataStoreConstants {
    // Executor name for datastore operations
    public static final String DATASTORE_EXECUTOR_NAME = "dbOperationsExecutorToken";

    // Executor name for asynchronous addToken calls
    public static final String DATASTORE_ADD_TOKEN_EXECUTOR_NAME = "dbAddTokenOperationsExecutor";

    /**
     * Only static names are held here. The private constructor stops instances and outside
     * subclasses.
     */
    private DataStoreConstants() {
        // Made private to avoid instantiation
    }
}
