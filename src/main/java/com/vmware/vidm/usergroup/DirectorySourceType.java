/*
 * Fixed set of directory source type constants; declaration order gives each its ordinal.
 */
package com.vmware.vidm.usergroup;

public enum DirectorySourceType {
    AZURE,
    PING,
    OKTA,
    ACCESS,
    GENERIC,
    LDAP;
}
