/*
 * Two severity levels an alert can carry: warning and error.
 */
package com.vmware.vidm.dirsynclib.model.directorysync;

public enum AlertLevel {
    WARN,
    ERROR
    ;
}
