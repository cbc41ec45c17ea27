/*
 * Plain result record for one subject in a bulk role operation: subject id, type and display name,
 * the role involved, and the outcome's status, operation and failure reason. Every field is a
 * free-form String with no validation, so callers decide the allowed status and operation values.
 * Three fields are written under snake_case JSON names through JsonProperty; the rest use their
 * field names. It does not extend AbstractMediaType.
 */
package com.vmware.vidm.accesscontrol.subject;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

@Schema(description = "Represents the result of a bulk role assignment or removal for a single subject")
public class SubjectAssignmentResult {

    /**
     * Identifies the subject; nothing enforces a UUID format here, unlike SubjectMedia's id.
     */
    private String id;
    private String type;
    @JsonProperty("display_name")
    private String displayName;
    @JsonProperty("role_name")
    private String roleName;
    @JsonProperty("role_display_name")
    private String roleDisplayName;
    /**
     * Set independently of status; nothing ties a non-null reason to a particular status value.
     */
    private String reason;
    private String status;
    /**
     * Kept as text rather than an enum, so any string is carried through unchanged.
     */
    private String operation;

    @Schema(description = "The unique identifier of the subject.", example = "d24afa39-05a1-433f-8aa9-ad41c9a3d394")
    public String getId() {
        return id;
    }

    public void setId(final String id) {
        this.id = id;
    }

    @Schema(description = "A description explaining the reason why the role patch failed for this subject.", example =
            "Failed to delete subject roles")
    public String getReason() {
        return reason;
    }

    public void setReason(final String reason) {
        this.reason = reason;
    }

    @Schema(description = "Type of the subject (e.g., user, client, or group)", example = "user")
    public String getType() {
        return type;
    }

    public void setType(final String type) {
        this.type = type;
    }

    @Schema(description = "Status of the operation for this subject (e.g., SUCCESS or ERROR)", example = "ERROR")
    public String getStatus() {
        return status;
    }

    public void setStatus(final String status) {
        this.status = status;
    }

    @Schema(description = "Display name of the subject", example = "Jane Doe")
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "The executed operation for the subject", example = "ASSIGN/UNASSIGN")
    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    @Schema(description = "Name of the role", example = "Administrator")
    public String getRoleName() {
        return roleName;
    }

    public void setRoleName(String roleName) {
        this.roleName = roleName;
    }

    @Schema(description = "Display name of the role", example = "Administrator")
    public String getRoleDisplayName() {
        return roleDisplayName;
    }

    public void setRoleDisplayName(String roleDisplayName) {
        this.roleDisplayName = roleDisplayName;
    }

    /**
     * Compares all eight fields, so two results for the same subject and role that differ only in
     * reason or status are unequal, and a Set of results would keep both.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        SubjectAssignmentResult that = (SubjectAssignmentResult) o;
        return Objects.equals(id, that.id)
                && Objects.equals(type, that.type)
                && Objects.equals(displayName, that.displayName)
                && Objects.equals(roleName, that.roleName)
                && Objects.equals(roleDisplayName, that.roleDisplayName)
                && Objects.equals(reason, that.reason)
                && Objects.equals(status, that.status)
                && Objects.equals(operation, that.operation);

    }

    /**
     * Hashes the same eight fields as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, type, displayName, roleName, roleDisplayName, reason, status, operation);
    }
}
