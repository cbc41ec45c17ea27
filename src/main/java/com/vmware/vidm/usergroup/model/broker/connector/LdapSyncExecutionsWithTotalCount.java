/*
 * Pairs a total number of sync executions with a list of execution summaries with counts, set
 * together in the constructor and replaceable through setters.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import java.util.List;

/**
 * Model class to contain the total number of sync executions
 * and the list of sync results
 */
public class LdapSyncExecutionsWithTotalCount {
    /**
     * Nothing here ties this total to the list's size, so a list of 20 entries may carry a total
     * of 135.
     */
    private Long totalCount;
    private List<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts;

    public LdapSyncExecutionsWithTotalCount(
            final Long totalCount, final List<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts) {
        // The list reference is stored as passed, and the getter returns that same reference, so
        // changes made through either are visible to both.
        this.totalCount = totalCount;
        this.ldapSyncExecutionWithCounts = ldapSyncExecutionWithCounts;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public List<LdapSyncExecutionWithCounts> getLdapSyncExecutionWithCounts() {
        return ldapSyncExecutionWithCounts;
    }

    public void setLdapSyncExecutionWithCounts(
            List<LdapSyncExecutionWithCounts> ldapSyncExecutionWithCounts) {
        this.ldapSyncExecutionWithCounts = ldapSyncExecutionWithCounts;
    }
}
