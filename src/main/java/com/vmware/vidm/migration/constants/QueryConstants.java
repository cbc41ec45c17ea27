/*
 * SQL text for the migration's PostgreSQL work: listing a schema's base tables, reading, updating,
 * inserting and deleting rows of a key/value configuration table, and matching each sequence to
 * its likely table and primary-key column. Parameters are JDBC ? placeholders bound by position,
 * so the binding order must follow each statement's placeholder order.
 */
package com.vmware.vidm.migration.constants;

public class QueryConstants {
    // Database table/sequence queries
    public static final String LIST_TABLES_IN_SCHEMA = "SELECT table_name FROM information_schema.tables WHERE table_schema = ? AND table_type = 'BASE TABLE'";
    public static final String LIST_ACCESSCONTROL_APPLICATION_PROPERTIES =
            "SELECT value FROM vidb_init_service_configuration WHERE key = ?";
    /**
     * The value is bound first and the key second, which is the reverse of the INSERT below.
     */
    public static final String UPDATE_ACCESSCONTROL_INIT_CONFIGURATION =
            "UPDATE vidb_init_service_configuration set value = ? WHERE key = ?";
    /**
     * The key is bound first and the value second.
     */
    public static final String INSERT_ACCESSCONTROL_INIT_CONFIGURATION =
            "INSERT INTO vidb_init_service_configuration (key, value) VALUES (?, ?)";
    public static final String DELETE_ACCESSCONTROL_INIT_CONFIGURATION =
            "DELETE FROM vidb_init_service_configuration WHERE key = ?";

    /**
     * The key is a fixed literal, so this statement takes no parameters.
     */
    public static final String SELECT_ACCESSCONTROL_SEED_DATA =
            "SELECT value FROM vidb_init_service_configuration WHERE key = 'accesscontrol_seed-data.json'";

    /**
     * The CASE strips the sequence suffix to guess the table name, and the WHEN order matters. A
     * name ending in Directory_Sync_Profile_id_seq also ends in _Profile_id_seq, so it is tested
     * first. LDAP_ names are tested before the generic _id_seq rule. For example,
     * LDAP_x_Profile_id_seq becomes UGS_LDAP_xProfile, and users_id_seq becomes users. The ~ match
     * is case-sensitive, so _internalId_seq never matches _id_seq. Unmatched names give a NULL
     * table_name, and the LEFT JOINs keep them with a NULL column_name. A composite primary key
     * yields one row per key column.
     */
    public static final String GET_SEQUENCE_METADATA =
            "WITH seq_info AS (\n" +
                    "    SELECT \n" +
                    "        ps.schemaname AS sequence_schema,\n" +
                    "        ps.sequencename,\n" +
                    "        COALESCE(\n" +
                    "            CASE \n" +
                    "                WHEN ps.sequencename ~ '^LDAP_' AND ps.sequencename ~ 'Directory_Sync_Profile_id_seq$' THEN \n" +
                    "                    'UGS_' || REGEXP_REPLACE(ps.sequencename, 'Directory_Sync_Profile_id_seq$', 'DirectorySyncProfile')\n" +
                    "                WHEN ps.sequencename ~ '^LDAP_' AND ps.sequencename ~ '_Profile_id_seq$' THEN \n" +
                    "                    'UGS_' || REGEXP_REPLACE(ps.sequencename, '_Profile_id_seq$', 'Profile')\n" +
                    "                WHEN ps.sequencename ~ '^LDAP_' AND ps.sequencename ~ '_Schedule_id_seq$' THEN \n" +
                    "                    'UGS_' || REGEXP_REPLACE(ps.sequencename, '_Schedule_id_seq$', 'Schedule')\n" +
                    "                WHEN ps.sequencename ~ '_internalId_seq$' THEN \n" +
                    "                    REGEXP_REPLACE(ps.sequencename, '_internalId_seq$', '')\n" +
                    "                WHEN ps.sequencename ~ '_id_seq$' THEN \n" +
                    "                    REGEXP_REPLACE(ps.sequencename, '_id_seq$', '')\n" +
                    "                WHEN ps.sequencename ~ '_legacyId_seq$' THEN \n" +
                    "                    REGEXP_REPLACE(ps.sequencename, '_legacyId_seq$', '')\n" +
                    "                ELSE NULL\n" +
                    "            END\n" +
                    "        ) AS table_name\n" +
                    "    FROM pg_sequences AS ps\n" +
                    ")\n" +
                    "SELECT \n" +
                    "    s.sequence_schema,\n" +
                    "    s.sequencename,\n" +
                    "    s.table_name,\n" +
                    "    kcu.column_name AS column_name\n" +
                    "FROM \n" +
                    "    seq_info s\n" +
                    "LEFT JOIN information_schema.table_constraints tc\n" +
                    "    ON tc.table_schema = s.sequence_schema\n" +
                    "    AND tc.table_name = s.table_name\n" +
                    "    AND tc.constraint_type = 'PRIMARY KEY'\n" +
                    "LEFT JOIN information_schema.key_column_usage kcu\n" +
                    "    ON kcu.constraint_name = tc.constraint_name\n" +
                    "    AND kcu.table_schema = tc.table_schema\n" +
                    "ORDER BY s.sequencename ASC;";
    private QueryConstants() { }
}
