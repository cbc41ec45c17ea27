package com.vmware.vidm.usergroup.model.broker.connector;

/**
 * The enum of the SyncResultAlertLevel
 *
 */
public enum SyncResultAlertLevel {
    /**
     * Declaration order fixes ordinal() and compareTo; for example ERROR is 2 and INFO is 3.
     */
    IGNORE, WARN, ERROR, INFO;
}
