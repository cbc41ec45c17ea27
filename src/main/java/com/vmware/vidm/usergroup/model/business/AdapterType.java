/*
 * Lists adapter types; SCIM20 is the only constant defined.
 */
package com.vmware.vidm.usergroup.model.business;

public enum AdapterType {
    SCIM20
}
