/*
 * Lists the two resource kinds, users and groups.
 */
package com.vmware.vidm.usergroup.model;

public enum ResourceType {
    USER,
    GROUP,
}
