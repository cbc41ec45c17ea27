/*
 * Holds one comparison run's totals: entity counts for a ugs side and a downstream side, the diff
 * counts for groups, users and memberships (with users and memberships also split by with and
 * without devices), a processed-entity counter, and a report path per
 * MigrationReportingEntityType. Each with-method replaces one part and returns this so calls
 * chain. add folds another summary into this one by adding into the nested count objects in place,
 * so partial summaries can be summed into a single total. Nested objects are stored by reference,
 * so adding into a summary also changes any object handed to its with-methods.
 */
package com.vmware.vidm.usergroup.model.migration.diff;

import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;

import java.util.EnumMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.ParametersAreNonnullByDefault;

/**
 * Parameters are non-null under this annotation; add(null), for one, fails with
 * NullPointerException at the first getter call on the argument.
 */
@ParametersAreNonnullByDefault
public class DiffSummary {
    /**
     * Every count field starts as an empty object rather than null, so add and getTotalEntityCount
     * work on a fresh summary before any with-call.
     */
    private EntityCountSummary ugsEntityCounts = new EntityCountSummary();
    private EntityCountSummary downstreamEntityCounts = new EntityCountSummary();
    private EntityDiffCounts groupDiffCounts = new EntityDiffCounts();
    private EntityDiffCounts allUserDiffCounts = new EntityDiffCounts();
    private EntityDiffCounts usersWithDevicesDiffCounts = new EntityDiffCounts();
    private EntityDiffCounts usersWithoutDevicesDiffCounts = new EntityDiffCounts();
    private EntityDiffCounts membershipDiffCounts = new EntityDiffCounts();
    private EntityDiffCounts membershipDiffCountsForUsersWithDevices = new EntityDiffCounts();
    private EntityDiffCounts membershipDiffCountsForUsersWithoutDevices = new EntityDiffCounts();
    /**
     * Starts at 0; withProcessedEntityCount overwrites it, while addToProcessedEntityCount and add
     * accumulate into it.
     */
    private long processedEntityCount;
    /**
     * The default EnumMap keeps entries in enum declaration order and rejects a null key;
     * withFinalReportPathMap may swap in any other Map.
     */
    private Map<MigrationReportingEntityType, String> finalReportPathMap = new EnumMap<>(MigrationReportingEntityType.class);

    public EntityCountSummary getUgsEntityCounts() {
        return ugsEntityCounts;
    }

    /**
     * Keeps the given object itself, so a later add on this summary also changes the caller's
     * object.
     */
    public DiffSummary withUgsEntityCounts(final EntityCountSummary ugsEntityCounts) {
        this.ugsEntityCounts = ugsEntityCounts;
        return this;
    }

    public EntityCountSummary getDownstreamEntityCounts() {
        return downstreamEntityCounts;
    }

    public DiffSummary withDownstreamEntityCounts(final EntityCountSummary downstreamEntityCounts) {
        this.downstreamEntityCounts = downstreamEntityCounts;
        return this;
    }

    /**
     * The all-users counts sit beside the with-devices and without-devices counts; none is derived
     * from the others, and add sums each of the three on its own.
     */
    public EntityDiffCounts getAllUserDiffCounts() {
        return allUserDiffCounts;
    }

    public DiffSummary withAllUserCount(final EntityDiffCounts allUserCount) {
        this.allUserDiffCounts = allUserCount;
        return this;
    }

    public EntityDiffCounts getUsersWithDevicesDiffCounts() {
        return usersWithDevicesDiffCounts;
    }

    public DiffSummary withUsersWithDevicesCount(final EntityDiffCounts usersWithDevicesCount) {
        this.usersWithDevicesDiffCounts = usersWithDevicesCount;
        return this;
    }

    public EntityDiffCounts getUsersWithoutDevicesDiffCounts() {
        return usersWithoutDevicesDiffCounts;
    }

    public DiffSummary withUsersWithoutDevicesCount(final EntityDiffCounts usersWithoutDevicesCount) {
        this.usersWithoutDevicesDiffCounts = usersWithoutDevicesCount;
        return this;
    }

    public EntityDiffCounts getGroupDiffCounts() {
        return groupDiffCounts;
    }

    public DiffSummary withGroupCounts(final EntityDiffCounts groupCounts) {
        this.groupDiffCounts = groupCounts;
        return this;
    }

    public EntityDiffCounts getMembershipDiffCounts() {
        return membershipDiffCounts;
    }

    public DiffSummary withMembershipCounts(final EntityDiffCounts membershipCounts) {
        this.membershipDiffCounts = membershipCounts;
        return this;
    }

    /**
     * Like the user counts, the membership counts are kept as a total plus two device-based splits
     * that are set and summed independently.
     */
    public EntityDiffCounts getMembershipDiffCountsForUsersWithDevices() {
        return membershipDiffCountsForUsersWithDevices;
    }

    public DiffSummary withMembershipDiffCountsForUsersWithDevices(final EntityDiffCounts membershipCounts) {
        this.membershipDiffCountsForUsersWithDevices = membershipCounts;
        return this;
    }

    public EntityDiffCounts getMembershipDiffCountsForUsersWithoutDevices() {
        return membershipDiffCountsForUsersWithoutDevices;
    }

    public DiffSummary withMembershipDiffCountsForUsersWithoutDevices(final EntityDiffCounts membershipCounts) {
        this.membershipDiffCountsForUsersWithoutDevices = membershipCounts;
        return this;
    }

    /**
     * Replaces the whole map; addFinalReportPath after this writes into the map passed here.
     */
    public DiffSummary withFinalReportPathMap(final Map<MigrationReportingEntityType, String> finalReportPathMap) {
        this.finalReportPathMap = finalReportPathMap;
        return this;
    }

    public long getProcessedEntityCount() {
        return processedEntityCount;
    }

    public DiffSummary withProcessedEntityCount(final long processedEntityCount) {
        this.processedEntityCount = processedEntityCount;
        return this;
    }

    /**
     * Accumulates rather than overwrites: a count of 100 followed by addToProcessedEntityCount(25)
     * gives 125.
     */
    public DiffSummary addToProcessedEntityCount(final long processedEntityCount) {
        this.processedEntityCount += processedEntityCount;
        return this;
    }

    /**
     * Sums groups and users from both sides but memberships from the ugs side only; ugs with 3
     * groups, 10 users, 20 memberships and downstream with 2 groups, 9 users give 3 + 2 + 10 + 9 +
     * 20 = 44.
     */
    public long getTotalEntityCount() {
        return ugsEntityCounts.getGroupsCount() + downstreamEntityCounts.getGroupsCount() +
            ugsEntityCounts.getUsersCount() + downstreamEntityCounts.getUsersCount() +
            ugsEntityCounts.getMembershipsCount();
    }

    public Map<MigrationReportingEntityType, String> getFinalReportPathMap() {
        return finalReportPathMap;
    }

    /**
     * put replaces any path already stored for the same type, so the last call per type wins.
     */
    public DiffSummary addFinalReportPath(final MigrationReportingEntityType migrationReportingEntityType,
                                          final String finalReportPath) {
        this.finalReportPathMap.put(migrationReportingEntityType, finalReportPath);
        return this;
    }

    /**
     * Adds the processed count and all nine nested count objects of that into this summary's own
     * objects; that is only read. The report path map is not touched, so paths held by that are
     * not carried over.
     */
    public DiffSummary add(final DiffSummary that) {
        this.processedEntityCount += that.getProcessedEntityCount();
        this.ugsEntityCounts.add(that.getUgsEntityCounts());
        this.downstreamEntityCounts.add(that.getDownstreamEntityCounts());
        this.allUserDiffCounts.add(that.getAllUserDiffCounts());
        this.usersWithDevicesDiffCounts.add(that.getUsersWithDevicesDiffCounts());
        this.usersWithoutDevicesDiffCounts.add(that.getUsersWithoutDevicesDiffCounts());
        this.groupDiffCounts.add(that.getGroupDiffCounts());
        this.membershipDiffCounts.add(that.getMembershipDiffCounts());
        this.membershipDiffCountsForUsersWithDevices.add(that.getMembershipDiffCountsForUsersWithDevices());
        this.membershipDiffCountsForUsersWithoutDevices.add(that.getMembershipDiffCountsForUsersWithoutDevices());
        return this;
    }

    /**
     * Compares every field including the report path map, and requires the exact same class, so a
     * subclass instance never equals a DiffSummary.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        DiffSummary that = (DiffSummary) o;
        return processedEntityCount == that.processedEntityCount &&
            Objects.equals(ugsEntityCounts, that.ugsEntityCounts) &&
            Objects.equals(downstreamEntityCounts, that.downstreamEntityCounts) &&
            Objects.equals(groupDiffCounts, that.groupDiffCounts) &&
            Objects.equals(allUserDiffCounts, that.allUserDiffCounts) &&
            Objects.equals(usersWithDevicesDiffCounts, that.usersWithDevicesDiffCounts) &&
            Objects.equals(usersWithoutDevicesDiffCounts, that.usersWithoutDevicesDiffCounts) &&
            Objects.equals(membershipDiffCounts, that.membershipDiffCounts) &&
            Objects.equals(membershipDiffCountsForUsersWithDevices, that.membershipDiffCountsForUsersWithDevices) &&
            Objects.equals(membershipDiffCountsForUsersWithoutDevices, that.membershipDiffCountsForUsersWithoutDevices) &&
            Objects.equals(finalReportPathMap, that.finalReportPathMap);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal summaries share a hash code; because
        // the fields are mutable, changing a summary stored in a hash-based collection breaks its
        // lookup.
        return Objects.hash(ugsEntityCounts, downstreamEntityCounts, groupDiffCounts, allUserDiffCounts,
            usersWithDevicesDiffCounts, usersWithoutDevicesDiffCounts, membershipDiffCounts,
            membershipDiffCountsForUsersWithDevices, membershipDiffCountsForUsersWithoutDevices,
            processedEntityCount, finalReportPathMap);
    }
}
