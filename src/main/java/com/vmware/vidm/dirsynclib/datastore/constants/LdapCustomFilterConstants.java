package com.vmware.vidm.dirsynclib.datastore.constants;

/**
 * Constants used for creating whenChanged custom filters in LDAP */

public class LdapCustomFilterConstants {

    /**
     * Only the attribute name is stored here; callers join it with the operator below to build the
     * filter.
     */
    public static final String WHEN_CHANGED_LDAP_FILTER = "whenChanged"; // e.g. "(!(whenChanged>=time))"
    public static final String OPERATION_GREATER_THAN_OR_EQUAL_TO = ">=";

    private LdapCustomFilterConstants() {}

}
