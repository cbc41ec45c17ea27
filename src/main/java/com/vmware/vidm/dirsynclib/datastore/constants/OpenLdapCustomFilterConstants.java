/*
 * Provides the attribute name and comparison operator used to build modifyTimestamp filters of the
 * form shown beside the constant.
 */
package com.vmware.vidm.dirsynclib.datastore.constants;

public class OpenLdapCustomFilterConstants {

    public static final String MODIFY_TIMESTAMP_LDAP_FILTER = "modifyTimestamp"; // e.g. "(!(modifyTimestamp>=time))"
    public static final String OPERATION_GREATER_THAN_OR_EQUAL_TO = ">=";

    private OpenLdapCustomFilterConstants() {
    }
}
