package com.vmware.vidm.usergroup.model.broker.connector.group;

/**
  * Directory sync source like DIRECTORY or VIEW
  */
public enum LdapDirectorySyncSourceType {
    /**
     * LdapMappedGroup's four-argument constructor sets DIRECTORY; its no-argument constructor
     * leaves source null.
     */
    DIRECTORY, VIEW
}
