/*
 * Carries the result of an operation on a directory's domains: an overall status, the domain list
 * and a message key, all set through plain or chained setters with no validation constraints.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig.domain;

import com.vmware.vidm.dirsynclib.model.OperationStatus;

import java.util.List;

@SuppressWarnings("PMD.AvoidFieldNameMatchingMethodName")
public class DirectoryConfigurationDomains {
    private OperationStatus operationStatus;

    private List<Domain> domains;

    private String messageKey;

    public OperationStatus getOperationStatus() {
        return operationStatus;
    }

    public void setOperationStatus(final OperationStatus operationStatus) {
        this.operationStatus = operationStatus;
    }

    public List<Domain> getDomains() {
        return domains;
    }

    /**
     * Stores the caller's list reference directly, so later changes to that list show through
     * getDomains.
     */
    public void setDomains(final List<Domain> domains) {
        this.domains = domains;
    }

    public String getMessageKey() {
        return messageKey;
    }

    public void setMessageKey(final String messageKey) {
        this.messageKey = messageKey;
    }

    public DirectoryConfigurationDomains withOperationStatus(
            final OperationStatus operationStatus) {
        setOperationStatus(operationStatus);
        return this;
    }

    public DirectoryConfigurationDomains withDomains(final List<Domain> domains) {
        setDomains(domains);
        return this;
    }

    /**
     * Assigns the field directly instead of calling setMessageKey, unlike the other with* methods,
     * so an override of that setter is bypassed here.
     */
    public DirectoryConfigurationDomains withMessageKey(String messageKey) {
        this.messageKey = messageKey;
        return this;
    }
}
