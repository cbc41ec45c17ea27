/*
 * The outcome values a domain resolution can report: resolved or unresolved.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

public enum ResolutionStatus {
    RESOLVED, UNRESOLVED
}
