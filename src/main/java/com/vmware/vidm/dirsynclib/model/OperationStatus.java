package com.vmware.vidm.dirsynclib.model;

/**
 * State of a directory operation such as a sync run or a domain lookup.
 */
public enum OperationStatus {
    INPROGRESS,
    COMPLETED,
    FAILED
}
