/*
 * Shared constants: the table prefix added to Liquibase's tracking tables and the bean name of the
 * database operations executor.
 */
package com.vmware.vidm.accesscontrol.db;

public class DataStoreConstants {

    public static final String TABLE_PREFIX = "ACS_";

    public static final String DATASTORE_EXECUTOR_NAME = "dbOperationsExecutor";

    private DataStoreConstants() {
        throw new IllegalStateException("Utility class");
    }

}
