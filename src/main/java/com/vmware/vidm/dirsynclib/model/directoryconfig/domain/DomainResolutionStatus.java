/*
 * Mutable pair of a domain name and its ResolutionStatus. Each with-method sets its field through
 * the setter and returns this, so a status can be built in one chained expression.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

/**
 * Whether one requested domain could be resolved in the directory.
 */
@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class DomainResolutionStatus {
    /**
     * Both fields start null and change only through the setters or with-methods.
     */
    private String domainName;

    private ResolutionStatus status;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(final String domainName) {
        this.domainName = domainName;
    }

    public ResolutionStatus getStatus() {
        return status;
    }

    public void setStatus(final ResolutionStatus status) {
        this.status = status;
    }

    public DomainResolutionStatus withDomainName(final String domainName) {
        setDomainName(domainName);
        return this;
    }

    public DomainResolutionStatus withStatus(final ResolutionStatus status) {
        setStatus(status);
        return this;
    }
}
