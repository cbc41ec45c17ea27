/*
 * Two-valued read-only mode status, ON or OFF.
 */
package com.vmware.vidm.accesscontrol;

public enum ReadOnlyStatusTO {
    ON,
    OFF;
}
