/*
 * Turns a stored reporting state and a diff configuration into a summary for display, and decides
 * whether migration may go ahead. convert starts from "allowed" and ANDs in several gates:
 * completed status, report age, and the group, user and membership checks. Each of those checks
 * fills its own section of the summary and returns whether any threshold in it was breached. A
 * percentage is count times 100 divided by the downstream total, and it breaches only when
 * strictly above the configured percent. User and membership sections are built for three device
 * filters; only the one matching the caller's filter is shown, but a breach in any of them blocks
 * migration.
 */
package com.vmware.vidm.usergroup.service.migration.reporting;

import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.business.MigrationReportingUserAttributeFilter;
import com.vmware.vidm.usergroup.model.migration.config.EntityDiffThreshold;
import com.vmware.vidm.usergroup.model.migration.config.GroupDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.MembershipDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.MembershipDiffThreshold;
import com.vmware.vidm.usergroup.model.migration.config.MigrationDiffConfig;
import com.vmware.vidm.usergroup.model.migration.config.UserDiffConfig;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;
import com.vmware.vidm.usergroup.model.migration.diff.EntityCountSummary;
import com.vmware.vidm.usergroup.model.migration.diff.EntityDiffCounts;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportRunConfig;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingProgress;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingState;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportingStatus;
import com.vmware.vidm.usergroup.model.migration.reporting.state.DiffInfo;
import com.vmware.vidm.usergroup.model.migration.reporting.state.DiffStat;
import com.vmware.vidm.usergroup.model.migration.reporting.state.EntityDiffSummary;
import com.vmware.vidm.usergroup.model.migration.reporting.state.MigrationReportingSummary;

import jakarta.annotation.Nonnull;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.MessageSource;
import org.springframework.stereotype.Component;
import org.springframework.util.CollectionUtils;

/**
 * This class is used for converting ReportingState to MigrationReportingSummary.
 */
@ParametersAreNonnullByDefault
@Component
public class ReportingStateConverter {

    /**
     * Used when a config gives no entity threshold; at 100% a breach needs more differing or
     * missing entities than the downstream total, and a zero total gives 0% so it never breaches.
     */
    public static final EntityDiffThreshold NO_THRESHOLD = new EntityDiffThreshold()
            .withCriticalAttributeDiffPercent(100D)
            .withNonCriticalAttributeDiffPercent(100D)
            .withMissingCountPercent(100D);

    /**
     * Membership counterpart of NO_THRESHOLD; new or missing memberships breach only when they
     * outnumber the downstream membership count.
     */
    public static final MembershipDiffThreshold NO_MEMBERSHIP_DIFF_THRESHOLD = new MembershipDiffThreshold()
            .withMissingCountPercent(100D)
            .withNewCountPercent(100D);
    
    /**
     * Caps progress for any report not in COMPLETED status, so an unfinished report never shows
     * 100 even when processed equals total, e.g. 500 of 500 shows 99.99.
     */
    private static final double MAX_INCOMPLETE_PERCENTAGE = 99.99D;

    /**
     * Returned for a completed report whatever its counts say, so a completed report always shows
     * 100.
     */
    private static final int COMPLETED_PERCENTAGE = 100;
    
    /**
     * Age limit for fresh reports, 14 days when the property is unset; isFreshReport subtracts it
     * from the current UTC time.
     */
    private final Integer migrationReportMaxAgeInDays;

    private final MessageSource messageSource;
    
    /**
     * Both values are injected by Spring; the message source is only used to resolve failure
     * reason keys.
     */
    public ReportingStateConverter(@Value("${usergroup.migration.report.maxage.in.days:14}") final Integer migrationReportMaxAgeInDays, 
                                   final MessageSource messageSource) {
        this.migrationReportMaxAgeInDays = migrationReportMaxAgeInDays;
        this.messageSource = messageSource;
    }

    /**
     * This method is used to convert reportingState to MigrationReportingSummary.
     */
    public MigrationReportingSummary convert(final ReportingState reportingState,
                                             final MigrationDiffConfig migrationDiffConfig,
                                             final MigrationReportingUserAttributeFilter userAttributeFilter,
                                             final Locale locale) {
        // Every gate below is ANDed in rather than returned early, so all summary sections are
        // still built even once migration is already refused.
        boolean canMigrate = true;
        boolean isComplete = reportingState.getReportingStatus() == ReportingStatus.COMPLETED;
        canMigrate &= isComplete;

        LocalDateTime reportDate = reportingState.getCreatedTime();
        // A stale report still gets a full summary, but it is flagged expired and cannot allow
        // migration.
        boolean freshReport = isFreshReport(reportDate);
        canMigrate &= freshReport;

        // A state with no diff data gets an empty DiffSummary, so the steps below can read counts
        // from it without a null check on the summary itself.
        DiffSummary diffSummary = Optional.ofNullable(reportingState.getDiffSummary()).orElse(new DiffSummary());
        EntityCountSummary targetSystemEntityCount = diffSummary.getDownstreamEntityCounts();
        EntityCountSummary sourceSystemEntityCount = diffSummary.getUgsEntityCounts();

        // Progress is worked out before the thresholds, from the processed and total entity
        // counts, or fixed at 100 when complete.
        MigrationReportingSummary migrationReportingSummary = new MigrationReportingSummary()
                .setId(reportingState.getId())
                .setReportDate(reportDate)
                .setReportExpired(!freshReport)
                .setPercentDone(calculateProgress(diffSummary, isComplete))
                .setTargetSystemEntityCount(targetSystemEntityCount)
                .setSourceSystemEntityCount(sourceSystemEntityCount);

        // The group check always runs, so a group diff config is required; its return is true on
        // breach, hence the negation.
        canMigrate &= !setGroupDiffSummaryAndCheckThresholdBreached(
                migrationReportingSummary,
                diffSummary,
                migrationDiffConfig.getGroupDiffConfig());

        // Users are checked only when a user config exists; without one, convert sets no user
        // summary and users never block migration.
        if (migrationDiffConfig.getUserDiffConfig() != null) {
            canMigrate &= !setUserDiffSummaryAndCheckThresholdBreached(
                    migrationReportingSummary,
                    diffSummary,
                    userAttributeFilter,
                    migrationDiffConfig.getUserDiffConfig());
        }

        // Memberships are always checked; the filter only chooses which of the three membership
        // summaries is shown.
        canMigrate &= !setMembershipDiffSummaryAndCheckThresholdBreached(
                migrationReportingSummary,
                diffSummary,
                userAttributeFilter,
                migrationDiffConfig.getMembershipDiffConfig());

        // Runs after the diff sections are filled because it writes onto the group summary and
        // onto the user summary placed by the user step.
        updateReportingSummaryWithIgnoredAttributes(migrationReportingSummary, reportingState);

        // Set only once every gate has been applied.
        migrationReportingSummary.setMigrationAllowed(canMigrate);

        migrationReportingSummary.setStatus(reportingState.getReportingStatus().name());
        // A failure reason is looked up only for FAILED; other statuses leave it unset.
        if (reportingState.getReportingStatus() == ReportingStatus.FAILED) {
            migrationReportingSummary.setFailureReason(getFailureReason(reportingState.getReportingProgress(), locale));
        }
        return migrationReportingSummary;
    }

    private void updateReportingSummaryWithIgnoredAttributes(MigrationReportingSummary migrationReportingSummary, 
                                                             ReportingState reportingState) {
        // Ignored attributes are taken per entity type from the run config; a type with no entry
        // gives null from the map.
        ReportRunConfig reportRunConfig = reportingState.getReportRunConfig();
        migrationReportingSummary.getGroupDiffSummary()
                .setIgnoredAttributes(reportRunConfig.getAttributesToIgnore().get(MigrationReportingEntityType.GROUP));
        migrationReportingSummary.getUserDiffSummary()
                .setIgnoredAttributes(reportRunConfig.getAttributesToIgnore().get(MigrationReportingEntityType.USER));
    }

    /**
     * For unfinished reports, e.g. 250 processed of 1000 gives 25.0, and a total of 0 gives 0;
     * results above 99.99 are clamped down.
     */
    private double calculateProgress(final DiffSummary diffSummary, final boolean completed) {
        if (completed) {
            return COMPLETED_PERCENTAGE;
        } else {
            double calculatedPercentage = calculatePercentage(diffSummary.getProcessedEntityCount(), 
                    diffSummary.getTotalEntityCount());

            return Math.min(calculatedPercentage, MAX_INCOMPLETE_PERCENTAGE);
        }
    }

    /**
     * Fresh means created strictly after the cutoff, e.g. with 14 days and now at the 20th, a
     * report from the 6th at the same time of day is already expired. The clock is UTC, so
     * createdTime is compared as UTC.
     */
    private boolean isFreshReport(final LocalDateTime reportDate) {
        return LocalDateTime.now(Clock.systemUTC()).minusDays(migrationReportMaxAgeInDays)
                .isBefore(reportDate);
    }
    
    /**
     * Resolves the key with no arguments in the caller's locale; a state with no key yields an
     * empty string, and a key absent from the message source makes Spring throw
     * NoSuchMessageException.
     */
    private String getFailureReason(final ReportingProgress reportingProgress, final Locale locale) {
        String failureReasonKey = reportingProgress.getFailureReasonKey();
        if (failureReasonKey != null) {
            return messageSource.getMessage(failureReasonKey, null, locale);
        }
        return "";
    }
    
    /**
     * Builds three user summaries: with devices, without devices, and all users. The with-devices
     * one uses its own threshold, and the other two share the general one. All three divide by the
     * total downstream user count, not by the size of their subset. So 30 missing users with
     * devices out of 2000 downstream users is 1.5%.
     */
    private boolean setUserDiffSummaryAndCheckThresholdBreached(final MigrationReportingSummary migrationReportingSummary,
                                                                final DiffSummary diffSummary,
                                                                final MigrationReportingUserAttributeFilter userAttributeFilter,
                                                                @Nonnull final UserDiffConfig userDiffConfig) {
        // A missing threshold becomes NO_THRESHOLD, so an unset threshold almost never blocks
        // migration.
        EntityDiffThreshold threshold = Optional.ofNullable(userDiffConfig.getThreshold()).orElse(NO_THRESHOLD);
        EntityDiffThreshold thresholdForUsersWithDevices = 
                Optional.ofNullable(userDiffConfig.getThresholdForUsersWithDevices()).orElse(NO_THRESHOLD);

        EntityDiffSummary userWithDevicesSummary = setUserDiffSummaryAndCheckThresholdBreached(
                diffSummary.getUsersWithDevicesDiffCounts(),
                diffSummary.getDownstreamEntityCounts().getUsersCount(),
                thresholdForUsersWithDevices,
                userDiffConfig.getCriticalAttributes());

        EntityDiffSummary userWithoutDevicesSummary = setUserDiffSummaryAndCheckThresholdBreached(
                diffSummary.getUsersWithoutDevicesDiffCounts(),
                diffSummary.getDownstreamEntityCounts().getUsersCount(),
                threshold,
                userDiffConfig.getCriticalAttributes());

        EntityDiffSummary allUsersSummary = setUserDiffSummaryAndCheckThresholdBreached(
                diffSummary.getAllUserDiffCounts(),
                diffSummary.getDownstreamEntityCounts().getUsersCount(),
                threshold,
                userDiffConfig.getCriticalAttributes());

        // Show the summary matching the current user filter
        switch (userAttributeFilter) {
            case WITH_DEVICE:
                migrationReportingSummary.setUserDiffSummary(userWithDevicesSummary);
                break;
            case WITHOUT_DEVICE:
                migrationReportingSummary.setUserDiffSummary(userWithoutDevicesSummary);
                break;
            // Any filter other than the two device values, including an all-users value, shows the
            // combined summary.
            default:
                // Fall back to the all-users summary so that users are not filtered based on devices.
                migrationReportingSummary.setUserDiffSummary(allUsersSummary);
                break;
        }

        // Thresholds of all user filters are considered, regardless of the current filter.
        boolean userDiffThresholdBreached = 
                isAnyThresholdBreached(userWithDevicesSummary, userWithoutDevicesSummary, allUsersSummary);
        return userDiffThresholdBreached;
    }

    /**
     * Builds one user summary from its diff counts. New users are never flagged, differing users
     * are flagged by the critical or non-critical attribute check, and missing users are flagged
     * against the missing percent.
     */
    private EntityDiffSummary setUserDiffSummaryAndCheckThresholdBreached(final EntityDiffCounts userDiffCounts,
                                                                          final int downstreamUsersCount,
                                                                          final EntityDiffThreshold entityDiffThreshold,
                                                                          final Set<String> criticalAttributes) {
        boolean userDiffThresholdBreached = isUserAttributeThresholdBreached(
                userDiffCounts,
                downstreamUsersCount,
                entityDiffThreshold);

        // Missing users are measured against downstream users, e.g. 50 missing of 1000 is 5.0%,
        // which breaches a 4.0 threshold.
        boolean missingUserThresholdBreached = isThresholdBreached(
                userDiffCounts.getMissingCount(),
                downstreamUsersCount,
                entityDiffThreshold.getMissingCountPercent());

        // Per-attribute counts are copied over, each marked critical or not from the config's
        // critical set.
        Map<String, DiffInfo> userAttributeDiffs = 
                createDiffInfoMap(userDiffCounts.getAttributeDiffs(), criticalAttributes);

        return new EntityDiffSummary()
                .setNewEntities(new DiffStat().setBreachesThreshold(false).setCount(userDiffCounts.getNewCount()))
                .setDiffEntities(new DiffStat()
                        .setBreachesThreshold(userDiffThresholdBreached).setCount(userDiffCounts.getDiffCount()))
                .setMissingEntities(new DiffStat()
                        .setBreachesThreshold(missingUserThresholdBreached).setCount(userDiffCounts.getMissingCount()))
                .setAttributeDiffs(userAttributeDiffs);
    }

    /**
     * Breached if either the count of users differing in a critical attribute or the count
     * differing only in non-critical ones exceeds its own percent; each uses the same downstream
     * denominator.
     */
    private boolean isUserAttributeThresholdBreached(final EntityDiffCounts userDiffCounts, 
                                                     final int downstreamUsersCount, 
                                                     final EntityDiffThreshold entityDiffThreshold) {
        boolean isUserDiffWithCriticalAttributesThresholdBreached = isThresholdBreached(
                userDiffCounts.getDiffCountWithCriticalAttribute(),
                downstreamUsersCount,
                entityDiffThreshold.getCriticalAttributeDiffPercent());

        boolean isUserDiffWithNonCriticalAttributesThresholdBreached = isThresholdBreached(
                userDiffCounts.getDiffCountWithNonCriticalAttribute(),
                downstreamUsersCount,
                entityDiffThreshold.getNonCriticalAttributeDiffPercent());

        return isUserDiffWithCriticalAttributesThresholdBreached || isUserDiffWithNonCriticalAttributesThresholdBreached;
    }

    /**
     * Maps each attribute name to its diff count and a critical flag. A null or empty critical set
     * marks every attribute non-critical. Keys come from a map, so toMap sees no duplicates.
     */
    private Map<String, DiffInfo> createDiffInfoMap(final Map<String, Integer> attributeDiffs, 
                                                    final Set<String> criticalAttributes) {
        return attributeDiffs.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, 
                        entry -> new DiffInfo(entry.getValue(), 
                                !CollectionUtils.isEmpty(criticalAttributes) 
                                        && criticalAttributes.contains(entry.getKey()))));
    }

    /**
     * Fills the summary's existing group section in place, instead of setting a new one, using the
     * downstream group count as the denominator for all checks. E.g. 5 groups with critical diffs
     * out of 400 is 1.25%, which breaches a 1.0 critical threshold.
     */
    private boolean setGroupDiffSummaryAndCheckThresholdBreached(final MigrationReportingSummary migrationReportingSummary,
                                                                 final DiffSummary diffSummary,
                                                                 final GroupDiffConfig groupDiffConfig) {
        int downstreamGroupsCount = diffSummary.getDownstreamEntityCounts().getGroupsCount();
        EntityDiffCounts groupCountSummary = diffSummary.getGroupDiffCounts();
        EntityDiffThreshold threshold = Optional.ofNullable(groupDiffConfig.getThreshold()).orElse(NO_THRESHOLD);

        boolean nonCriticalAttributeGroupDiffThresholdBreached = isThresholdBreached(
                groupCountSummary.getDiffCountWithNonCriticalAttribute(),
                downstreamGroupsCount,
                threshold.getNonCriticalAttributeDiffPercent());

        boolean criticalAttributeDiffThresholdBreached = isThresholdBreached(
                groupCountSummary.getDiffCountWithCriticalAttribute(),
                downstreamGroupsCount,
                threshold.getCriticalAttributeDiffPercent());

        // One flag covers both attribute kinds because the summary has a single diffEntities stat.
        boolean attributeDiffThresholdBreached = criticalAttributeDiffThresholdBreached 
                || nonCriticalAttributeGroupDiffThresholdBreached;

        boolean missingGroupThresholdBreached = isThresholdBreached(
                groupCountSummary.getMissingCount(),
                downstreamGroupsCount,
                threshold.getMissingCountPercent());

        // Group critical attributes come from the group config, separate from the user config's
        // set.
        Map<String, DiffInfo> attributeDiffs = createDiffInfoMap(
                groupCountSummary.getAttributeDiffs(),
                groupDiffConfig.getCriticalAttributes());

        migrationReportingSummary.getGroupDiffSummary()
                .setNewEntities(new DiffStat().setBreachesThreshold(false).setCount(groupCountSummary.getNewCount()))
                .setDiffEntities(new DiffStat()
                        .setBreachesThreshold(attributeDiffThresholdBreached).setCount(groupCountSummary.getDiffCount()))
                .setMissingEntities(new DiffStat()
                        .setBreachesThreshold(missingGroupThresholdBreached).setCount(groupCountSummary.getMissingCount()))
                .setAttributeDiffs(attributeDiffs);

        // Reads back the section just filled; new groups are never flagged, so only the diff or
        // missing stats can report a breach.
        return isAnyThresholdBreached(migrationReportingSummary.getGroupDiffSummary());
    }

    /**
     * Same three-filter pattern as users, but every summary divides by the downstream membership
     * count. The with-devices summary uses its own threshold, and the other two use the general
     * one.
     */
    private boolean setMembershipDiffSummaryAndCheckThresholdBreached(
            final MigrationReportingSummary migrationReportingSummary,
            final DiffSummary diffSummary,
            final MigrationReportingUserAttributeFilter userAttributeFilter,
            final MembershipDiffConfig membershipDiffConfig) {
        // Unset membership thresholds fall back to 100%, so they breach only when counts exceed
        // the downstream membership total.
        MembershipDiffThreshold threshold = Optional.ofNullable(membershipDiffConfig.getThreshold())
                .orElse(NO_MEMBERSHIP_DIFF_THRESHOLD);
        MembershipDiffThreshold thresholdForUsersWithDevices = 
                Optional.ofNullable(membershipDiffConfig.getThresholdForUsersWithDevices())
                        .orElse(NO_MEMBERSHIP_DIFF_THRESHOLD);

        EntityDiffSummary diffSummaryForAllMemberships = createMembershipDiffSummaryAndCheckThresholdBreached(
                diffSummary.getMembershipDiffCounts(),
                diffSummary.getDownstreamEntityCounts(),
                threshold);

        EntityDiffSummary diffSummaryForMembershipsForUsersWithoutDevices = 
                createMembershipDiffSummaryAndCheckThresholdBreached(
                diffSummary.getMembershipDiffCountsForUsersWithoutDevices(),
                diffSummary.getDownstreamEntityCounts(),
                threshold);

        EntityDiffSummary diffSummaryForMembershipsForUsersWithDevices = 
                createMembershipDiffSummaryAndCheckThresholdBreached(
                        diffSummary.getMembershipDiffCountsForUsersWithDevices(),
                diffSummary.getDownstreamEntityCounts(),
                thresholdForUsersWithDevices);
        
        // Show the summary matching the current user filter
        switch (userAttributeFilter) {
            case WITH_DEVICE:
                migrationReportingSummary.setMembershipDiffSummary(diffSummaryForMembershipsForUsersWithDevices);
                break;
            case WITHOUT_DEVICE:
                migrationReportingSummary.setMembershipDiffSummary(diffSummaryForMembershipsForUsersWithoutDevices);
                break;
            default:
                // Fall back to the all-memberships summary so that users are not filtered based on devices.
                migrationReportingSummary.setMembershipDiffSummary(diffSummaryForAllMemberships);
                break;
        }

        // Thresholds of all user filters are considered, regardless of the current filter.
        boolean membershipDiffThresholdBreached = isAnyThresholdBreached(
                diffSummaryForAllMemberships,
                diffSummaryForMembershipsForUsersWithoutDevices,
                diffSummaryForMembershipsForUsersWithDevices);
        
        return membershipDiffThresholdBreached;
    }

    /**
     * Unlike users and groups, both new and missing memberships can breach here. No diffEntities
     * stat is set, which isAnyThresholdBreached tolerates through its null checks.
     */
    private EntityDiffSummary createMembershipDiffSummaryAndCheckThresholdBreached(
            final EntityDiffCounts entityDiffCounts,
            final EntityCountSummary downstreamEntityCountSummary,
            final MembershipDiffThreshold membershipDiffThreshold) {

        // E.g. 120 new memberships over 10000 downstream is 1.2%, which breaches a 1.0 new-count
        // threshold.
        boolean newMembershipThresholdBreached = isThresholdBreached(
                entityDiffCounts.getNewCount(), 
                downstreamEntityCountSummary.getMembershipsCount(),
                membershipDiffThreshold.getNewCountPercent());

        boolean missingMembershipThresholdBreached = isThresholdBreached(
                entityDiffCounts.getMissingCount(),
                downstreamEntityCountSummary.getMembershipsCount(),
                membershipDiffThreshold.getMissingCountPercent());

        return new EntityDiffSummary()
                .setNewEntities(new DiffStat()
                        .setBreachesThreshold(newMembershipThresholdBreached).setCount(entityDiffCounts.getNewCount()))
                .setMissingEntities(new DiffStat()
                        .setBreachesThreshold(missingMembershipThresholdBreached)
                        .setCount(entityDiffCounts.getMissingCount()));
    }

    /**
     * Checks if any of the summary has threshold breached.
     * Note: Considers all diff stat (missing, new and diff entities) related thresholds.
     * @param entityDiffSummaries the summaries to verify
     * @return true if any of the thresholds breached, false otherwise.
     */
    private boolean isAnyThresholdBreached(final EntityDiffSummary... entityDiffSummaries) {
        // Stops at the first summary with a flagged stat; an empty argument list gives false.
        return Arrays.stream(entityDiffSummaries).anyMatch(entityDiffSummary -> { 
            DiffStat missingEntities = entityDiffSummary.getMissingEntities();
            DiffStat newEntities = entityDiffSummary.getNewEntities();
            DiffStat diffEntities = entityDiffSummary.getDiffEntities();

            // Null stats count as not breached, which covers membership summaries that have no
            // diffEntities.
            return (missingEntities != null && missingEntities.isBreachesThreshold())
                    || (newEntities != null && newEntities.isBreachesThreshold())
                    || (diffEntities != null && diffEntities.isBreachesThreshold());
        });
    }

    /**
     * Strictly greater: 10 of 1000 is exactly 1.0% and does not breach a 1.0 threshold.
     */
    private boolean isThresholdBreached(final long count, final long total, final double threshold) {
        return calculatePercentage(count, total) > threshold;
    }

    private double calculatePercentage(final long count, final long total) {
        // A zero or negative total counts as 0%, so with no downstream entities nothing can breach
        // and progress reads 0.
        if (total <= 0) {
            return 0;
        } else {
            // Multiplies in long before the cast, then divides as double so fractions survive,
            // e.g. 7 of 3 gives 233.33; counts above the total give more than 100.
            return (double) (count * 100L) / total;
        }
    }
}
