/*
 * Carries a list of audit report entries together with a separate total count. A new instance
 * starts with an empty immutable list and a count of zero, so it reads as an empty result. The
 * with-methods call the matching setter and return this, so values can be chained onto one
 * instance.
 */
package com.vmware.vidm.usergroup.model.business;

import java.util.Collections;
import java.util.List;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * AuditReportsResponse class represents data model for AuditReportsResponse Object.
 * All related properties are bound together as single entity.
 *
 */
@ParametersAreNonnullByDefault
public class AuditReportsResponse {

    /**
     * Shared default for totalCount. As a boxed Long constant, the same instance is assigned to
     * every new response.
     */
    public static final Long EMPTY_TOTAL_COUNT = 0L;

    /**
     * Collections.emptyList() is immutable, so callers must replace the list through the setter
     * rather than add to the default.
     */
    private List<AuditReportsResponseItem> auditReportsResponseItems = Collections.emptyList();
    private Long totalCount = EMPTY_TOTAL_COUNT;

    public List<AuditReportsResponseItem> getAuditReportsResponseItems() {
        return auditReportsResponseItems;
    }

    public void setAuditReportsResponseItems(List<AuditReportsResponseItem> auditReportsResponseItems) {
        this.auditReportsResponseItems = auditReportsResponseItems;
    }

    public Long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(Long totalCount) {
        this.totalCount = totalCount;
    }

    public AuditReportsResponse withAuditReportsResponseItems(List<AuditReportsResponseItem> auditReportsResponseItems) {
        this.setAuditReportsResponseItems(auditReportsResponseItems);
        return this;
    }

    public AuditReportsResponse withTotalCount(Long totalCount) {
        this.setTotalCount(totalCount);
        return this;
    }
}
