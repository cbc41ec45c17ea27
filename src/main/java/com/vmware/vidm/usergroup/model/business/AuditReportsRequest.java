/*
 * Collects filter, time-range, paging and sorting parameters for an audit report query in one
 * mutable object. Only the tenant id carries a non-null contract; every other field is nullable by
 * the class-level default and simply holds whatever the caller set. Each with-method delegates to
 * its setter and returns this, so a request can be assembled in one chain.
 */
package com.vmware.vidm.usergroup.model.business;

import jakarta.annotation.Nonnull;

import java.time.LocalDateTime;

import javax.annotation.ParametersAreNullableByDefault;

/**
 * Marks all parameters in the class nullable unless overridden, which is why setTenantId and
 * withTenantId carry explicit Nonnull annotations.
 */
@ParametersAreNullableByDefault
public class AuditReportsRequest {
    // query parameters
    private String tenantId;
    private String objectType;
    private String objectName;
    private String objectAction;
    /**
     * Boxed Boolean gives three states: true, false, or null when never set.
     */
    private Boolean success;
    private String targetSystemName;
    private String linkedObjectName;
    /**
     * Start and end are LocalDateTime values with no zone, and nothing here checks that start
     * precedes end.
     */
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    /**
     * Boxed Integer so an unset page number or size stays null rather than defaulting to 0.
     */
    private Integer pageNumber;
    private Integer pageSize;
    private String documentType;
    /**
     * Sort field and order are free strings with no validation here.
     */
    private String sortField;
    private String sortOrder;

    /**
     * Annotated Nonnull, but the field has no initializer, so the contract holds only once a
     * tenant id has been set.
     */
    @Nonnull
    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(@Nonnull String tenantId) {
        this.tenantId = tenantId;
    }

    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    public String getObjectAction() {
        return objectAction;
    }

    public void setObjectAction(String objectAction) {
        this.objectAction = objectAction;
    }

    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public String getLinkedObjectName() {
        return linkedObjectName;
    }

    public void setLinkedObjectName(String linkedObjectName) {
        this.linkedObjectName = linkedObjectName;
    }

    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    public String getDocumentType() {return documentType;}

    public void setDocumentType(String documentType) {this.documentType = documentType;}

    /**
     * Repeats the setter's Nonnull contract so the fluent form also overrides the class-wide
     * nullable default.
     */
    public AuditReportsRequest withTenantId(@Nonnull String tenantId) {
        this.setTenantId(tenantId);
        return this;
    }

    public AuditReportsRequest withObjectType(String objectType) {
        this.setObjectType(objectType);
        return this;
    }

    public AuditReportsRequest withObjectName(String objectName) {
        this.setObjectName(objectName);
        return this;
    }

    public AuditReportsRequest withObjectAction(String objectAction) {
        this.setObjectAction(objectAction);
        return this;
    }

    /**
     * Accepts null, which clears a success value set earlier, since it passes the argument to the
     * setter unchanged.
     */
    public AuditReportsRequest withSuccess(Boolean success) {
       this.setSuccess(success);
       return this;
    }

    public AuditReportsRequest withTargetSystemName(String name) {
        this.setTargetSystemName(name);
        return this;
    }

    public AuditReportsRequest withLinkedObjectName(String linkedObjectName) {
        this.setLinkedObjectName(linkedObjectName);
        return this;
    }

    /**
     * Time with-methods accept null, leaving that end of the range unset.
     */
    public AuditReportsRequest withStartTime(LocalDateTime startTime) {
        this.setStartTime(startTime);
        return  this;
    }

    public AuditReportsRequest withEndTime(LocalDateTime endTime) {
        this.setEndTime(endTime);
        return  this;
    }

    /**
     * Values are stored as given; nothing here rejects zero or negative page numbers or sizes.
     */
    public AuditReportsRequest withPageNumber(Integer pageNumber) {
        this.setPageNumber(pageNumber);
        return this;
    }

    public AuditReportsRequest withPageSize(Integer pageSize) {
        this.setPageSize(pageSize);
        return this;
    }

    public AuditReportsRequest withDocumentType(String documentType) {
        this.setDocumentType(documentType);
        return this;
    }

    public AuditReportsRequest withSortField(String sortField) {
        this.setSortField(sortField);
        return  this;
    }

    public AuditReportsRequest withSortOrder(String sortOrder) {
        this.setSortOrder(sortOrder);
        return this;
    }
}
