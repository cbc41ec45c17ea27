package com.vmware.vidm.usergroup.broker.connector;

/**
 * Renaming a constant changes name(), which Enum.valueOf matches exactly.
 */
public enum DirectorySyncSource {
    DIRECTORY,
    VIEW
}
