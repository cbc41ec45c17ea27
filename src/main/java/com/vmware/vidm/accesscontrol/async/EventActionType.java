/*
 * Lists the kinds of change an event may report about an entity.
 */
package com.vmware.vidm.accesscontrol.async;

public enum EventActionType {
    DELETE,
    CREATE,
    UPDATE;
}
