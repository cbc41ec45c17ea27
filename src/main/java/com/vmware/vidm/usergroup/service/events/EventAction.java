/*
 * Actions that a published user, group or directory event reports by name.
 */
package com.vmware.vidm.usergroup.service.events;

public enum EventAction {
    ADD,
    DELETE,
    DISABLE
}
