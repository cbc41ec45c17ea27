/*
 * Shared constant names for the crypto datastore.
 */
package com.vmware.vidm.crypto.datastore;

public class DataStoreConstants {

    public final static String DATASTORE_EXECUTOR_NAME = "dbOperationsExecutor";
    public final static String CRYPTO_KEYS_ITEM_TABLE_NAME = "Crypto_Keys";
    public final static String CRYPTO_ENCRYPTION_KEYSTORE_TABLE_NAME = "Crypto_Encryption_Keystore";
    public final static String KEYS_BY_TIMESTAMP_INDEX = "KeysByTimestamp";
    public final static String TABLE_PREFIX = "Crypto";

    private DataStoreConstants() {
    }
}
