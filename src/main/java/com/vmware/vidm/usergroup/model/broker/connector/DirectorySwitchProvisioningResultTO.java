/*
 * Reports the outcome of provisioning during a directory switch: counts of mismatched users and
 * groups, a migration status, retention figures and an identity provider ID. It is a plain mutable
 * transfer object; each with-method sets one field through its setter and returns the same
 * instance, so values can be filled in one chain. Nothing here derives or checks one field from
 * another.
 */
package com.vmware.vidm.usergroup.model.broker.connector;

import com.vmware.vidm.usergroup.model.broker.provisioning.DirectoryConfigMigrationStatus;

import java.time.Period;
import java.util.UUID;

/**
 * Result of Provisioning Stats during Directory Switch Provisioning
 */
public class DirectorySwitchProvisioningResultTO {
    /**
     * Wrapper Long, so null means the count was never set while 0 means none mismatched.
     */
    private Long numberOfMismatchUsers;
    private Long numberOfMismatchGroups;
    private DirectoryConfigMigrationStatus migrationStatus;
    /**
     * Period is date-based (years, months, days), so it holds no hours or minutes.
     */
    private Period retentionPeriod;
    /**
     * Stored as given; no code here keeps it at or below the retention period.
     */
    private Period retentionTimeLeft;
    private UUID identityProviderId;

    public Long getNumberOfMismatchUsers() {
        return numberOfMismatchUsers;
    }

    public void setNumberOfMismatchUsers(Long numberOfMismatchUsers) {
        this.numberOfMismatchUsers = numberOfMismatchUsers;
    }

    public Long getNumberOfMismatchGroups() {
        return numberOfMismatchGroups;
    }

    public void setNumberOfMismatchGroups(Long numberOfMismatchGroups) {
        this.numberOfMismatchGroups = numberOfMismatchGroups;
    }

    public DirectoryConfigMigrationStatus getMigrationStatus() {
        return migrationStatus;
    }

    public void setMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
        this.migrationStatus = migrationStatus;
    }

    public Period getRetentionPeriod() {
        return retentionPeriod;
    }

    public void setRetentionPeriod(Period retentionPeriod) {
        this.retentionPeriod = retentionPeriod;
    }

    public Period getRetentionTimeLeft() {
        return retentionTimeLeft;
    }

    public void setRetentionTimeLeft(Period retentionTimeLeft) {
        this.retentionTimeLeft = retentionTimeLeft;
    }

    public UUID getIdentityProviderId() {
        return identityProviderId;
    }

    public void setIdentityProviderId(UUID identityProviderId) {
        this.identityProviderId = identityProviderId;
    }

    public DirectorySwitchProvisioningResultTO withNumberOfMismatchUsers(Long numberOfMismatchUsers) {
        setNumberOfMismatchUsers(numberOfMismatchUsers);
        return this;
    }

    public DirectorySwitchProvisioningResultTO withNumberOfMismatchGroups(Long numberOfMismatchGroups) {
        setNumberOfMismatchGroups(numberOfMismatchGroups);
        return this;
    }

    /**
     * Named for user and group migration but writes the migrationStatus field, so
     * getMigrationStatus returns what is passed here.
     */
    public DirectorySwitchProvisioningResultTO withUserGroupMigrationStatus(DirectoryConfigMigrationStatus migrationStatus) {
        setMigrationStatus(migrationStatus);
        return this;
    }

    public DirectorySwitchProvisioningResultTO withRetentionPeriod(Period retentionPeriod) {
        setRetentionPeriod(retentionPeriod);
        return this;
    }

    public DirectorySwitchProvisioningResultTO withRetentionTimeLeft(Period retentionTimeLeft) {
        setRetentionTimeLeft(retentionTimeLeft);
        return this;
    }

    /**
     * Order of with-calls does not matter, since each one writes a separate field and none reads
     * another.
     */
    public DirectorySwitchProvisioningResultTO withIdentityProviderId(UUID identityProviderId)  {
        setIdentityProviderId(identityProviderId);
        return this;
    }
}
