/*
 * Shared table-name parts and sequence settings for the token entities; names are built as quote +
 * prefix + base name + quote.
 */
package com.vmware.vidm.token.datastore.model;

public final class TableConstants {
    private TableConstants() {
    }

    public static final String ESCAPED_QUOTE = "\"";

    public static final String TABLE_PREFIX = "TOKEN_";

    public static final int DEFAULT_SEQ_ALLOCATION_SIZE = 51;

    public static final int DEFAULT_SEQ_INITIAL_VALUE = 51;

}
