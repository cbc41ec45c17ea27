/*
 * Two-valued outcome of an operation: success or failure.
 */
package com.vmware.vidm.dirsynclib.model;

public enum Status {
    SUCCESS,
    FAILURE;
}
