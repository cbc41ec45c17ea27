package com.vmware.vidm.usergroup.audit;

/**
 * Sort order values.
 */
public enum SortOrder {
    /**
     * The constant names are the sortOrder values listed in the schema, so renaming one changes
     * the API.
     */
    ASC, DESC
}
