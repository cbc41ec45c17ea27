/*
 * Holds one provisioning state record as an API payload: the resource it refers to, the hashes of
 * desired and synced content, timestamps, and the error from the last failed publishing attempt.
 * It is a plain bean in which each getter and setter reads or writes one field with no checks, so
 * any field can be null. The Schema annotations on the getters mark most values read-only and a
 * few required, but only for generated API documentation; nothing in the class enforces them.
 * Unknown JSON properties are ignored, so payloads that carry extra fields still bind.
 */
package com.vmware.vidm.usergroup.provisioning;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.LocalDateTime;
import java.util.UUID;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProvisioningStateMedia extends AbstractMediaType {

    /**
     * Documented as required on its getter, yet a new instance holds null here until
     * setResourceType is called.
     */
    private ProvisioningResourceType resourceType;
    private UUID resourceId;
    /**
     * A String rather than a UUID because it holds the identifier the target system assigned. The
     * 512-character limit in the schema is not checked by the setter.
     */
    private String resourceIdInTarget;
    /**
     * This field and groupProvStateId are documented as set only for membership states, so for
     * plain user or group states both stay null.
     */
    private UUID userProvStateId;
    private UUID groupProvStateId;
    /**
     * Null carries meaning here: the schema text says a null desired hash marks the resource for
     * de-provisioning in the target. While it differs from currentHash, the content last synced
     * lags behind the desired content.
     */
    private String desiredHash;
    private String currentHash;
    /**
     * LocalDateTime has no zone or offset, so these timestamps can only be compared if every
     * writer uses the same zone.
     */
    private LocalDateTime resourceCreateTime;
    private LocalDateTime resourceUpdateTime;
    private LocalDateTime createdDate;
    private LocalDateTime desiredHashUpdateTime;
    private LocalDateTime publisherProcessedTime;
    /**
     * Its schema text describes an identifier linking source and target systems rather than a
     * readable label, and gives a 512-character limit that the setter does not enforce.
     */
    private String displayName;
    /**
     * The error details for failed provisioning states.
     */
    private ProvisioningStateLastErrorTO provisioningStateLastError;

    /**
     * Being both required and read-only puts it in documented responses but not in client input.
     * The setter remains so that the server and Jackson can populate the value.
     */
    @Schema(description = "Resource type", requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY)
    public ProvisioningResourceType getResourceType() {
        return resourceType;
    }

    public void setResourceType(ProvisioningResourceType resourceType) {
        this.resourceType = resourceType;
    }

    @Schema(description = "Resource id", requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getResourceId() {
        return resourceId;
    }

    public void setResourceId(UUID resourceId) {
        this.resourceId = resourceId;
    }

    @Schema(description = "The identifier in target system once a resource has been provisioned",
            maxLength = 512,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public String getResourceIdInTarget() {
        return resourceIdInTarget;
    }

    public void setResourceIdInTarget(String resourceIdInTarget) {
        this.resourceIdInTarget = resourceIdInTarget;
    }

    @Schema(description = "The identifier which links source and target system once a resource has been provisioned",
            maxLength = 512,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(final String displayName) {
        this.displayName = displayName;
    }

    @Schema(description = "user reference of the parent provisioning state Id "
            + "only set for memberships",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getUserProvStateId() {
        return userProvStateId;
    }

    public void setUserProvStateId(UUID userProvStateId) {
        this.userProvStateId = userProvStateId;
    }

    @Schema(description = "group reference of parent provisioning state id "
            + "Only set for memberships",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getGroupProvStateId() {
        return groupProvStateId;
    }

    public void setGroupProvStateId(UUID groupProvStateId) {
        this.groupProvStateId = groupProvStateId;
    }

    /**
     * The 250-character maxLength applies only to the API documentation; the setter neither
     * truncates nor rejects longer strings.
     */
    @Schema(description = "Hash of content to be synced to third party (calculated in Evaluation phase). "
            + "Set to <null> when resource should be de-provisioned in target system.",
            maxLength = 250,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public String getDesiredHash() {
        return desiredHash;
    }

    public void setDesiredHash(String desiredHash) {
        this.desiredHash = desiredHash;
    }

    @Schema(description = "Hash of content that were synced to third party "
            + "(updated in Publishing phase once sync is completed)",
            maxLength = 250,
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public String getCurrentHash() {
        return currentHash;
    }

    public void setCurrentHash(String currentHash) {
        this.currentHash = currentHash;
    }

    @Schema(description = "First time resource was created in target system successfully",
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public LocalDateTime getResourceCreateTime() {
        return resourceCreateTime;
    }

    public void setResourceCreateTime(LocalDateTime resourceCreateTime) {
        this.resourceCreateTime = resourceCreateTime;
    }

    @Schema(description = "Last time resource was synced to target system successfully",
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public LocalDateTime getResourceUpdateTime() {
        return resourceUpdateTime;
    }

    public void setResourceUpdateTime(LocalDateTime resourceUpdateTime) {
        this.resourceUpdateTime = resourceUpdateTime;
    }

    @Schema(description = "Record creation date. Set by Phase 1",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY)
    public LocalDateTime getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(LocalDateTime createdDate) {
        this.createdDate = createdDate;
    }

    @Schema(description = "Last time desiredHash was updated",
            requiredMode = Schema.RequiredMode.REQUIRED,
            accessMode = Schema.AccessMode.READ_ONLY)
    public LocalDateTime getDesiredHashUpdateTime() {
        return desiredHashUpdateTime;
    }

    public void setDesiredHashUpdateTime(LocalDateTime desiredHashUpdateTime) {
        this.desiredHashUpdateTime = desiredHashUpdateTime;
    }

    @Schema(description = "Last time publisher processed resource",
            accessMode = Schema.AccessMode.READ_ONLY
    )
    public LocalDateTime getPublisherProcessedTime() {
        return publisherProcessedTime;
    }

    public void setPublisherProcessedTime(LocalDateTime publisherProcessedTime) {
        this.publisherProcessedTime = publisherProcessedTime;
    }

    @Schema(description = "Error details for the provisioning state, "
            + "will be present if the last publishing attempt failed")
    public ProvisioningStateLastErrorTO getProvisioningStateLastError() {
        return provisioningStateLastError;
    }

    /**
     * Stores whatever is passed, including null. Nothing in this class clears the error once a
     * later attempt succeeds.
     */
    public void setProvisioningStateLastError(ProvisioningStateLastErrorTO provisioningStateLastError) {
        this.provisioningStateLastError = provisioningStateLastError;
    }
}
