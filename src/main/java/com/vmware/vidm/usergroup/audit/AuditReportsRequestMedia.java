/*
 * Carries the filters, sorting and paging of an audit report search. Every field is a nullable
 * object, and the schema text says a missing value widens the search or takes a default: page 1,
 * size 20, descending order. Fields that must name an enum value are checked against that enum
 * with EnumConstraint, case-sensitively. Each with-method calls its setter and returns this, so a
 * request can be built in one chain.
 */
package com.vmware.vidm.usergroup.audit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;
import com.vmware.vidm.usergroup.TargetSystemName;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;

import org.hibernate.validator.constraints.Range;

@Schema(name = "AuditReportsRequestMedia", description = "Represents an audit report request")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditReportsRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.audit.reports.request+json";

    private String objectType;
    private String objectName;
    private String objectAction;
    /**
     * A Boolean object rather than a primitive, so null can mean that both successful and failed
     * events are searched.
     */
    private Boolean success;
    private String linkedObjectName;
    private String targetSystemName;
    private String sortField;
    private String sortOrder;
    /**
     * The start and end times carry no zone; the schema states they are UTC.
     */
    private LocalDateTime startTime;
    private LocalDateTime endTime;
    private Integer pageNumber;
    private Integer pageSize;
    private String documentType;


    /**
     * The schema lists Access and UEM, and the check compares the value against TargetSystemName.
     */
    @Schema(description = "The target system name, if not passed will search all downstream services", allowableValues =
            { "Access", "UEM" }, example = "Access")
    @EnumConstraint(enumClass = TargetSystemName.class, isCaseSensitive = true,
            message = "target.system.name.invalid")
    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    /**
     * No validation annotation sits here, unlike the 256-character limit on linkedObjectName.
     */
    @Schema(description = "Object name which also accepts prefix of the object name", example = "user123")
    public String getObjectName() {
        return objectName;
    }

    public void setObjectName(String objectName) {
        this.objectName = objectName;
    }

    @Schema(description = "Object type", allowableValues = { "USER",
            "GROUP", "MEMBERSHIP", "ATTRIBUTE_ALIAS", "DIRECTORY" }, example = "USER")
    @EnumConstraint(enumClass = ObjectType.class, isCaseSensitive = true,
            message = "audit.object.type.invalid")
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    /**
     * The schema lists the uppercase forms, while ObjectAction's export names are capitalised and
     * are not used by this check.
     */
    @Schema(description = "The action performed on the object", allowableValues = { "CREATE",
            "UPDATE", "DELETE", "LINK",
            "UNLINK" }, example = "CREATE")
    @EnumConstraint(enumClass = ObjectAction.class, isCaseSensitive = true,
            message = "audit.object.action.invalid")
    public String getObjectAction() {
        return objectAction;
    }

    public void setObjectAction(String objectAction) {
        this.objectAction = objectAction;
    }

    @Schema(description = "If true, will search for success events. If not passed will search for both "
            + "success and failure events")
    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    @Schema(description = "specific document type to search, if null will search all document types",
            allowableValues =
            { "Audit", "Provisioning" }, example = "Audit")
    @EnumConstraint(enumClass = DocumentType.class, isCaseSensitive = true,
            message = "audit.document.type.invalid")
    public String getDocumentType() {
        return documentType;
    }

    public void setDocumentType(String documentType) {
        this.documentType = documentType;
    }

    @Schema(description = "linked object name is the group name", example = "group123")
    @SafeSingleLineTextConstraint(max = 256, message = "audit.linked.object.name.invalid")
    public String getLinkedObjectName() {
        return linkedObjectName;
    }

    public void setLinkedObjectName(String linkedObjectName) {
        this.linkedObjectName = linkedObjectName;
    }

    /**
     * The both-or-neither rule for startTime and endTime is stated only in the schema text; no
     * annotation in this class checks it.
     */
    @Schema(description = "startTime and endTime must either be both present or not present. Times "
            + "are ISO Date formatted UTC time", example = "2004-07-25T06:18:20.521")
    public LocalDateTime getStartTime() {
        return startTime;
    }

    public void setStartTime(LocalDateTime startTime) {
        this.startTime = startTime;
    }

    @Schema(description = "if startTime is present, endTime must be present, if startTime is not "
            + "present, endTime must be not present. Times are ISO Date formatted UTC time",
            example = "2004-10-25T06:18:20.521")
    public LocalDateTime getEndTime() {
        return endTime;
    }

    public void setEndTime(LocalDateTime endTime) {
        this.endTime = endTime;
    }

    /**
     * The allowed values are the lowercase words that AuditReportsSortField.toString returns, such
     * as objectName, not its constant names such as OBJECT_NAME.
     */
    @Schema(description = "The field name to sort on, if not passed will sort on eventTime", allowableValues =
            { "timestamp", "objectName", "objectType", "objectAction" }, example = "timestamp")
    @EnumConstraint(enumClass = AuditReportsSortField.class, isCaseSensitive = true,
            message = "audit.sort.field.name.invalid")
    public String getSortField() {
        return sortField;
    }

    public void setSortField(String sortField) {
        this.sortField = sortField;
    }

    /**
     * The values must match SortOrder's constants, ASC or DESC, in exact case, so asc fails with
     * audit.sort.order.unsupported.
     */
    @Schema(description = "The order to sort in, if not passed will default to DESC", allowableValues =
            { "ASC", "DESC" }, example = "DESC")
    @EnumConstraint(enumClass = SortOrder.class, isCaseSensitive = true,
            message = "audit.sort.order.unsupported")
    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Accepts 1 to 10000. For example, 0 or 10001 fails with audit.page.number.invalid.
     */
    @Schema(description = "The page number if not passed will default to 1. The max value is 10000.",
            example = "10")
    @Range(min = 1, max = 10000, message = "audit.page.number.invalid")
    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    /**
     * Accepts 1 to 5000, so 0 and negative sizes are rejected along with anything above 5000.
     */
    @Schema(description = "The number of records to contain in the page, if not passed will default to "
            + "20. The max value is 5000.", example = "5")
    @Range(min = 1, max = 5000, message = "audit.page.size.invalid")
    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }

    // withers builder functions
    public AuditReportsRequestMedia withObjectType(String objectType) {
        // These with-methods delegate to the setters instead of assigning the fields directly,
        // unlike the with-methods of VcsJitDirectory and VcsJitUser.
        setObjectType(objectType);
        return this;
    }

    public AuditReportsRequestMedia withObjectName(String objectName) {
        setObjectName(objectName);
        return this;
    }

    public AuditReportsRequestMedia withObjectAction(String objectAction) {
        setObjectAction(objectAction);
        return this;
    }

    public AuditReportsRequestMedia withSuccess(Boolean success) {
        setSuccess(success);
        return this;
    }

    public AuditReportsRequestMedia withLinkedObjectName(String linkedObjectName) {
        setLinkedObjectName(linkedObjectName);
        return this;
    }

    public AuditReportsRequestMedia withTargetSystemName(String targetSystemName) {
        setTargetSystemName(targetSystemName);
        return this;
    }

    public AuditReportsRequestMedia withSortField(String sortField) {
        setSortField(sortField);
        return this;
    }

    public AuditReportsRequestMedia withSortOrder(String sortOrder) {
        setSortOrder(sortOrder);
        return this;
    }

    public AuditReportsRequestMedia withStartTime(LocalDateTime startTime) {
        setStartTime(startTime);
        return this;
    }

    public AuditReportsRequestMedia withEndTime(LocalDateTime endTime) {
        setEndTime(endTime);
        return this;
    }

    public AuditReportsRequestMedia withPageNumber(Integer pageNumber) {
        setPageNumber(pageNumber);
        return this;
    }

    public AuditReportsRequestMedia withPageSize(Integer pageSize) {
        setPageSize(pageSize);
        return this;
    }

    public AuditReportsRequestMedia withDocumentType(String documentType) {
        setDocumentType(documentType);
        return this;
    }
}
