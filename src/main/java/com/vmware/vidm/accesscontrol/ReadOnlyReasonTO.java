/*
 * Reasons the system may be in read-only mode: migration or default.
 */
package com.vmware.vidm.accesscontrol;

public enum ReadOnlyReasonTO {
    MIGRATION,
    DEFAULT
}
