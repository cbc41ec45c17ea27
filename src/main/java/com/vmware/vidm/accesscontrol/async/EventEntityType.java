/*
 * Lists the entity kinds an event may target; the delete listener accepts only CLIENT.
 */
package com.vmware.vidm.accesscontrol.async;

public enum EventEntityType {
    CLIENT, ROLES, USER, GROUP, DIRECTORY;
}
