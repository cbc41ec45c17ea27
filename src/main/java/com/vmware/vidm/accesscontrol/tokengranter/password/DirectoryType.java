/*
 * Directory type names that getDirectoryType matches exactly with valueOf.
 */
package com.vmware.vidm.accesscontrol.tokengranter.password;

public enum DirectoryType {
    LOCAL_DIRECTORY,
    ACTIVE_DIRECTORY_LDAP,
    ACTIVE_DIRECTORY_IWA,
    JIT_DIRECTORY,
    OTHER_DIRECTORY,
    OPEN_LDAP,
    CLOUD_DIRECTORY;
}
