/*
 * Gathers a reporting run's results: id, status text, failure reason, progress percentage, whether
 * migration may go ahead, expiry, report date, entity counts for source and target, and diff
 * summaries for users, groups and memberships. The constructor pre-fills the five nested objects,
 * so a fresh instance returns empty objects rather than null from those getters. Scalar fields
 * keep Java defaults until set, and every setter returns this for chaining.
 */
package com.vmware.vidm.usergroup.model.migration.reporting.state;

import com.vmware.vidm.usergroup.model.migration.diff.EntityCountSummary;

import java.time.LocalDateTime;
import java.util.UUID;

public class MigrationReportingSummary {
    private UUID id;
    /**
     * Status is held as plain text rather than as the ReportingStatus enum, so any string is
     * accepted.
     */
    private String status;
    private String failureReason;
    /**
     * Plain double with no range check, so nothing here fixes whether it runs 0 to 100 or 0 to 1;
     * the writer decides the scale.
     */
    private double percentDone;
    private boolean migrationAllowed;
    private boolean isReportExpired;
    private LocalDateTime reportDate;

    private EntityCountSummary targetSystemEntityCount;
    private EntityCountSummary sourceSystemEntityCount;

    private EntityDiffSummary userDiffSummary;

    private EntityDiffSummary groupDiffSummary;

    private EntityDiffSummary membershipDiffSummary;

    /**
     * The nested summaries are pre-filled, but a new EntityDiffSummary still has every field null,
     * so its counts, sets and maps must be set before they are read.
     */
    public MigrationReportingSummary() {
        userDiffSummary = new EntityDiffSummary();
        groupDiffSummary = new EntityDiffSummary();
        membershipDiffSummary = new EntityDiffSummary();
        targetSystemEntityCount = new EntityCountSummary();
        sourceSystemEntityCount = new EntityCountSummary();
    }

    public UUID getId() {
        return id;
    }

    public MigrationReportingSummary setId(final UUID id) {
        this.id = id;
        return this;
    }

    public String getStatus() {
        return status;
    }

    public MigrationReportingSummary setStatus(final String status) {
        this.status = status;
        return this;
    }

    public String getFailureReason() {
        return failureReason;
    }

    public MigrationReportingSummary setFailureReason(final String failureReason) {
        this.failureReason = failureReason;
        return this;
    }

    public double getPercentDone() {
        return percentDone;
    }

    public MigrationReportingSummary setPercentDone(final double percentDone) {
        this.percentDone = percentDone;
        return this;
    }

    public boolean isMigrationAllowed() {
        return migrationAllowed;
    }

    /**
     * The allowMigration parameter feeds the migrationAllowed flag read by isMigrationAllowed,
     * which stays false until this is called.
     */
    public MigrationReportingSummary setMigrationAllowed(final boolean allowMigration) {
        this.migrationAllowed = allowMigration;
        return this;
    }

    public LocalDateTime getReportDate() {
        return reportDate;
    }

    public MigrationReportingSummary setReportDate(final LocalDateTime reportDate) {
        this.reportDate = reportDate;
        return this;
    }

    public EntityCountSummary getTargetSystemEntityCount() {
        return targetSystemEntityCount;
    }

    /**
     * Replaces the pre-filled count object; if null is passed, the getter returns null again
     * despite the constructor's default.
     */
    public MigrationReportingSummary setTargetSystemEntityCount(
            final EntityCountSummary targetSystemEntityCount) {
        this.targetSystemEntityCount = targetSystemEntityCount;
        return this;
    }

    public EntityCountSummary getSourceSystemEntityCount() {
        return sourceSystemEntityCount;
    }

    public MigrationReportingSummary setSourceSystemEntityCount(
            final EntityCountSummary sourceSystemEntityCount) {
        this.sourceSystemEntityCount = sourceSystemEntityCount;
        return this;
    }

    public EntityDiffSummary getUserDiffSummary() {
        return userDiffSummary;
    }

    public MigrationReportingSummary setUserDiffSummary(
            final EntityDiffSummary userDiffSummary) {
        this.userDiffSummary = userDiffSummary;
        return this;
    }

    public EntityDiffSummary getGroupDiffSummary() {
        return groupDiffSummary;
    }

    public MigrationReportingSummary setGroupDiffSummary(
            final EntityDiffSummary groupDiffSummary) {
        this.groupDiffSummary = groupDiffSummary;
        return this;
    }

    public EntityDiffSummary getMembershipDiffSummary() {
        return membershipDiffSummary;
    }

    public MigrationReportingSummary setMembershipDiffSummary(
            final EntityDiffSummary membershipDiffSummary) {
        this.membershipDiffSummary = membershipDiffSummary;
        return this;
    }

    /**
     * The accessor name follows the is-prefixed field, so the pair is isReportExpired and
     * setReportExpired; the flag defaults to false.
     */
    public boolean isReportExpired() {
        return isReportExpired;
    }

    public MigrationReportingSummary setReportExpired(final boolean reportExpired) {
        isReportExpired = reportExpired;
        return this;
    }
}
