/*
 * Carries the outcome of a directory switch provisioning run as a JSON bean: mismatch counts, a
 * migration status string, two retention periods and the identity provider id. Every property is
 * marked read-only in the API schema, and both Period properties are written as ISO-8601 strings.
 * Value semantics come from equals and hashCode, which cover the same six fields, so instances
 * behave consistently as map keys or set members.
 */
package com.vmware.vidm.usergroup.broker.connector;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.usergroup.broker.DirectoryConfigMigrationStatus;

import io.swagger.v3.oas.annotations.media.Schema;

import java.time.Period;
import java.util.Objects;
import java.util.UUID;

@Schema(description = "Represents the result from directory provisioning operation")
public class DirectorySwitchProvisioningResult {

    /**
     * Boxed Long so that an absent count stays null and can be told apart from zero.
     */
    private Long numberOfMismatchUsers;
    private Long numberOfMismatchGroups;
    /**
     * Kept as a String rather than the enum. The constraint annotation on its getter ties the
     * accepted values to DirectoryConfigMigrationStatus.
     */
    private String migrationStatus;
    /**
     * java.time.Period stores years, months and days separately, which matters for equality below.
     */
    private Period retentionPeriod;
    private Period retentionTimeLeft;
    private UUID identityProviderId;

    @Schema(
            description = "The number of mismatch users",
            example = "100",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Long getNumberOfMismatchUsers() {
        return numberOfMismatchUsers;
    }
    public void setNumberOfMismatchUsers(Long numberOfMismatchUsers) {
        this.numberOfMismatchUsers = numberOfMismatchUsers;
    }

    @Schema(
            description = "The number of mismatch groups",
            example = "100",
            accessMode = Schema.AccessMode.READ_ONLY)
    public Long getNumberOfMismatchGroups() {
        return numberOfMismatchGroups;
    }
    public void setNumberOfMismatchGroups(Long numberOfMismatchGroups) {
        this.numberOfMismatchGroups = numberOfMismatchGroups;
    }

    @Schema(
            description = "Indicate the migration status of directory configuration",
            allowableValues = {"COMPLETED", "IN_PROGRESS", "ERROR"},
            example = "COMPLETED",
            accessMode = Schema.AccessMode.READ_ONLY)
    @EnumConstraint(enumClass = DirectoryConfigMigrationStatus.class,
            message = "migration.status.invalid")
    public String getMigrationStatus() {
        return migrationStatus;
    }
    public void setMigrationStatus(String migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    @Schema(
            type = "string",
            description = "The total number of days that data will be retained after the directory is created. " +
                    "This value is configured during the switch provisioning process",
            example = "P7D",
            accessMode = Schema.AccessMode.READ_ONLY)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Period getRetentionPeriod() {
        return retentionPeriod;
    }
    public void setRetentionPeriod(Period retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    @Schema(
            type = "string",
            description = "The remaining number of days before the configured retention period ends.",
            example = "P30D",
            accessMode = Schema.AccessMode.READ_ONLY)
    @JsonFormat(shape = JsonFormat.Shape.STRING)
    public Period getRetentionTimeLeft() {
        return retentionTimeLeft;
    }
    public void setRetentionTimeLeft(Period retentionTimeLeft) {
        this.retentionTimeLeft = retentionTimeLeft;
    }

    @Schema(
            description = "The id of Identity Provider",
            example = "f4d49163-1cb3-4a8b-b966-3528c747097",
            accessMode = Schema.AccessMode.READ_ONLY)
    public UUID getIdentityProviderId() {
        return identityProviderId;
    }
    public void setIdentityProviderId(UUID identityProviderId) {
        this.identityProviderId = identityProviderId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof DirectorySwitchProvisioningResult))
            return false;
        DirectorySwitchProvisioningResult that = (DirectorySwitchProvisioningResult) o;
        return Objects.equals(numberOfMismatchUsers, that.numberOfMismatchUsers)
                && Objects.equals(numberOfMismatchGroups, that.numberOfMismatchGroups)
                && Objects.equals(migrationStatus, that.migrationStatus)
                && Objects.equals(retentionPeriod, that.retentionPeriod)
                && Objects.equals(retentionTimeLeft, that.retentionTimeLeft)
                && Objects.equals(identityProviderId, that.identityProviderId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                numberOfMismatchUsers,
                numberOfMismatchGroups,
                migrationStatus,
                retentionPeriod,
                retentionTimeLeft,
                identityProviderId);
    }
}
