package com.vmware.vidm.usergroup.model.business;

/**
 * Where a directory's entries come from, kept separate from DirectoryType.
 */
public enum DirectorySourceType {
    AZURE, //source azure connector
    PING, //source ping connector
    OKTA, //source okta connector
    ACCESS, //source horizon plugin
    GENERIC, // source generic technology paks
    LDAP // LDAP Directory

}
