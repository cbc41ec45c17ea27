/*
 * Attribute choices for looking up directory users, plus a custom option.
 */
package com.vmware.vidm.dirsynclib.model;

public enum DirectorySearchAttribute {
    sAMAccountName,
    userPrincipalName,
    CUSTOM
}
