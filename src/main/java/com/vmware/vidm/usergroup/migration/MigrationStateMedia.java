/*
 * Carries a target system's migration state: the system name, the state name, whether the system
 * may move on, and when it entered that state. Validation reads the getter annotations. The name
 * must be non-blank and pass the friendly-name check with max 128. The state must be non-blank and
 * match a MigrationStatus constant, with the check configured case-sensitive. Each property has a
 * setter and a with-method returning this, so instances can be built by chaining.
 */
package com.vmware.vidm.usergroup.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotBlank;

import java.time.LocalDateTime;

@Schema(name = "MigrationStateMedia", description = "The Migration state of the system, used to identify where in the process of migration the system currently is")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationStateMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.migration.state+json";

    private String targetSystemName;
    /**
     * Primitive, so it stays false when absent from JSON.
     */
    private boolean readyForTransition;
    private String migrationState;
    /**
     * LocalDateTime holds no zone or offset, so the instant it names depends on the zone the
     * producer assumed.
     */
    private LocalDateTime transitionTimestamp;

    @Schema(description = "The name of the target system for which this state holds", example = "UEM",
    		accessMode = Schema.AccessMode.READ_ONLY)
    @NotBlank(message = "migration.state.transition.target.system.name.required")
    @FriendlyNameConstraint(max = 128, message = "provisioning.config.name.invalid")
    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(final String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    public MigrationStateMedia withTargetSystemName(final String targetSystemName) {
        this.targetSystemName = targetSystemName;
        return this;
    }

    @Schema(description = "Tells if the system is ready to move to the next state",
    		accessMode = Schema.AccessMode.READ_ONLY)
    public boolean isReadyForTransition() {
        return readyForTransition;
    }

    public void setReadyForTransition(boolean readyForTransition) {
        this.readyForTransition = readyForTransition;
    }

    public MigrationStateMedia withReadyForTransition(final boolean readyForTransition) {
        this.readyForTransition = readyForTransition;
        return this;
    }

    /**
     * Kept as a String so any value can be bound and then checked against MigrationStatus.
     * allowableValues is a separate literal list, so a new enum constant must also be added here
     * for the schema to show it.
     */
    @Schema(description = "The name of the migration state", implementation = MigrationStatus.class,
            allowableValues = {"INIT", "REPORTING", "PREPARE_AUTHN_SWITCH", "AUTHENTICATION_SWITCHED", "PROVISIONING",
                    "MIGRATION_COMPLETE"})
    @EnumConstraint(enumClass = MigrationStatus.class, isCaseSensitive = true,
            message = "migration.state.invalid")
    @NotBlank(message = "migration.state.transition.target.state.required")
    public String getMigrationState() {
        return migrationState;
    }

    public void setMigrationState(String migrationState)
    {
        this.migrationState = migrationState;
    }

    public MigrationStateMedia withMigrationState(final String migrationState) {
        this.migrationState = migrationState;
        return this;
    }

    /**
     * Carries no constraint, so a null timestamp passes validation.
     */
    @Schema(description = "The time at which the system transitioned to this state ",
            implementation = LocalDateTime.class)
    public LocalDateTime getTransitionTimestamp() {
        return transitionTimestamp;
    }

    public void setTransitionTimestamp(LocalDateTime transitionTimestamp) {
        this.transitionTimestamp = transitionTimestamp;
    }

    public MigrationStateMedia withTransitionTimestamp(final LocalDateTime transitionTimestamp) {
        this.transitionTimestamp = transitionTimestamp;
        return this;
    }
}
