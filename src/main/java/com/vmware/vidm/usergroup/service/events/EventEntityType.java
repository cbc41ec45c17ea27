/*
 * Kinds of entity an event refers to; publish writes the constant's name into the event.
 */
package com.vmware.vidm.usergroup.service.events;

public enum EventEntityType {
    USER,
    GROUP,
    DIRECTORY
}
