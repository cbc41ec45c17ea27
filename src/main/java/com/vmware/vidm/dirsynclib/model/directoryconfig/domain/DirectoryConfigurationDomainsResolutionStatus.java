/*
 * The result of a domain resolution request: an overall operation status plus a list of
 * DomainResolutionStatus entries, built with plain or chained setters and carrying no validation
 * constraints.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

import com.vmware.vidm.dirsynclib.model.OperationStatus;

import java.util.List;

@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class DirectoryConfigurationDomainsResolutionStatus {
    private OperationStatus operationStatus;

    private List<DomainResolutionStatus> domainStatus;

    public OperationStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(final OperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public List<DomainResolutionStatus> getDomainStatus() {
        return domainStatus;
    }

    /**
     * Keeps the given list reference as is; null is accepted.
     */
    public void setDomainStatus(
            final List<DomainResolutionStatus> domainStatus) {
        this.domainStatus = domainStatus;
    }

    public DirectoryConfigurationDomainsResolutionStatus withOperationStatus(
            final OperationStatus operationStatus) {
        setOperationStatus(operationStatus);
        return this;
    }

    public DirectoryConfigurationDomainsResolutionStatus withDomainStatus(
            final List<DomainResolutionStatus> domainStatus) {
        setDomainStatus(domainStatus);
        return this;
    }
}
