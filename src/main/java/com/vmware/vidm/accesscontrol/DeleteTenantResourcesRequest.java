/*
 * Describes which tenant resources a deletion task should remove. The request holds a task type
 * string that defaults to DELETE_TENANT_RESOURCES, two Boolean flags that default to false, and
 * four optional sets of ids. Bean Validation caps the size of each set, and an enum constraint
 * checks the task type against DeleteTenantResourcesType. Getters map each property to a
 * snake_case JSON name, and every with* method delegates to its setter and returns this so calls
 * can be chained.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.validations.EnumConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.Size;

import java.util.Set;

@Schema(name = "DeleteTenantResourcesRequest",
        description = "Information about the tenant's resources that must be deleted. If the " +
                "task type is DELETE_EMERGENCY_CLIENTS or DELETE_API_TOKENS, only the client_ids " +
                "parameter is used. If the task type is DELETE_API_TOKENS, only the token_ids " +
                "parameter is used")
public class DeleteTenantResourcesRequest {

    private static final int MAX_IDPS = 20;
    private static final int MAX_DIRECTORIES = 20;
    private static final int MAX_CLIENTS = 200;
    private static final int MAX_TOKEN_IDS = 50;


    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.broker.tenant.resources+json";
    /**
     * Both flags start as FALSE, so a flag that is never set reads as false, but a setter can
     * still store null.
     */
    private Boolean deleteLinkedDirectories = Boolean.FALSE;
    private Boolean resetAllClients = Boolean.FALSE;
    /**
     * The task type is kept as a string; the initial value is the enum constant's toString, which
     * is the same text as the constant's name.
     */
    private String taskType = DeleteTenantResourcesType.DELETE_TENANT_RESOURCES.toString();
    private Set<String> idpIds;
    private Set<String> directories;
    private Set<String> clientIds;
    private Set<String> tokenIds;

    @JsonProperty("delete_linked_directories")
    @Schema(description = "If task type is DELETE_TENANT_RESOURCES, setting this" +
            " parameter to true will automatically delete all directories linked " +
            "to the deletable IDPs",
            defaultValue = "false")
    public Boolean getDeleteLinkedDirectories() {
        return deleteLinkedDirectories;
    }

    public void setDeleteLinkedDirectories(final Boolean deleteLinkedDirectories) {
        this.deleteLinkedDirectories = deleteLinkedDirectories;
    }

    @JsonProperty("reset_all_clients")
    @Schema(description = "If task type is DELETE_TENANT_RESOURCES, setting this" +
            " parameter to true will automatically delete all non-system clients",
            defaultValue = "false")
    public Boolean getResetAllClients() {
        return resetAllClients;
    }

    public void setResetAllClients(Boolean resetAllClients) {
        this.resetAllClients = resetAllClients;
    }

    @JsonProperty("task_type")
    @Schema(description = "The type of task",
            allowableValues = {"DELETE_TENANT_RESOURCES", "DELETE_API_CLIENTS", "DELETE_EMERGENCY_CLIENTS", "DELETE_API_TOKENS"},
            example = "DELETE_API_CLIENTS",
            defaultValue = "DELETE_TENANT_RESOURCES")
    @EnumConstraint(enumClass = DeleteTenantResourcesType.class, message = "invalid.task.type")
    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    /**
     * The ids are typed as plain strings, and nothing in this class checks that they are UUIDs.
     */
    @JsonProperty("idp_ids")
    @Schema(description = "Array of IDP IDs as UUID strings")
    @Size(message = "delete.tenant.resources.bad.idp.ids.count", max = MAX_IDPS)
    public Set<String> getIdpIds() {
        return idpIds;
    }

    public void setIdpIds(final Set<String> idpIds) {
        this.idpIds = idpIds;
    }

    @JsonProperty("directories")
    @Schema(description = "Array of Directory IDs as UUID strings")
    @Size(message = "delete.tenant.resources.bad.directories.count", max = MAX_DIRECTORIES )
    public Set<String> getDirectories() {
        return directories;
    }

    public void setDirectories(final Set<String> directories) {
        this.directories = directories;
    }

    @JsonProperty("client_ids")
    @Schema(description = "Array of client ids")
    @Size(message = "delete.tenant.resources.bad.clients.count" , max = MAX_CLIENTS )
    public Set<String> getClientIds() {
        return clientIds;
    }

    public void setClientIds(final Set<String> clientIds) {
        this.clientIds = clientIds;
    }

    @JsonProperty("token_ids")
    @Schema(description = "Array of token ids as UUID strings")
    @Size(message = "delete.tenant.resources.bad.tokens.ids.count" , max = MAX_TOKEN_IDS )
    public Set<String> getTokenIds() {
        return tokenIds;
    }

    public void setTokenIds(Set<String> tokenIds) {
        this.tokenIds = tokenIds;
    }

    /**
     * Example: new
     * DeleteTenantResourcesRequest().withTaskType(DeleteTenantResourcesType.DELETE_API_CLIENTS).withClientIds(ids).
     */
    public DeleteTenantResourcesRequest withClientIds(final Set<String> clientIds) {
        this.setClientIds(clientIds);
        return this;
    }

    public DeleteTenantResourcesRequest withDirectories(final Set<String> directories) {
        this.setDirectories(directories);
        return this;
    }

    public DeleteTenantResourcesRequest withIdpIds(final Set<String> idpIds) {
        this.setIdpIds(idpIds);
        return this;
    }

    public DeleteTenantResourcesRequest withTokenIds(final Set<String> tokenIds) {
        this.setTokenIds(tokenIds);
        return this;
    }

    public DeleteTenantResourcesRequest withDeleteLinkedDirectories(final Boolean deleteLinkedDirectories) {
        this.setDeleteLinkedDirectories(deleteLinkedDirectories);
        return this;
    }

    public DeleteTenantResourcesRequest withResetAllClients(final Boolean resetAllClients) {
        this.setResetAllClients(resetAllClients);
        return this;
    }

    /**
     * This converts the enum through toString, so passing a null argument throws
     * NullPointerException.
     */
    public DeleteTenantResourcesRequest withTaskType(final DeleteTenantResourcesType deleteTenantResourcesType) {
        this.setTaskType(deleteTenantResourcesType.toString());
        return this;
    }
}
