package com.vmware.vidm.usergroup.broker.connector.group;

/** Enum to identify the source of Directory sync */
public enum LdapDirectorySyncSource {

    /**
     * DIRECTORY is the default source that every new LdapMappedGroup starts with.
     */
    DIRECTORY,

    VIEW
}
