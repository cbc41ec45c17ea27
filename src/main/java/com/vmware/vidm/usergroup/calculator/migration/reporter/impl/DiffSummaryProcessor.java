/*
 * Tallies lists of user, group and membership diffs into a DiffSummary. Each diff is routed by its
 * DiffType. Missing and new entries raise plain counters, while existing entries are examined by
 * attribute key to count critical and non-critical differences and per-attribute frequencies.
 * Users and memberships are also split by whether their downstream attributes show a positive
 * deviceCount, and are counted again in an overall bucket.
 */
package com.vmware.vidm.usergroup.calculator.migration.reporter.impl;

import com.vmware.vidm.usergroup.calculator.migration.model.diff.DiffType;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.GroupDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.MembershipDiff;
import com.vmware.vidm.usergroup.calculator.migration.model.diff.UserDiff;
import com.vmware.vidm.usergroup.model.migration.diff.DiffSummary;
import com.vmware.vidm.usergroup.model.migration.diff.EntityDiffCounts;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

@Component
public class DiffSummaryProcessor {
    public static final Set<String> NO_CRITICAL_ATTRIBUTES = Collections.emptySet();
    public static final Map<String, String> NO_ATTRIBUTE_MAP = Collections.emptyMap();

    /**
     * Groups land in one bucket with no device split. An absent attribute map is treated as empty.
     */
    public DiffSummary processGroupDiffSummary(final List<GroupDiff> groupDiffs, final Set<String> criticalAttributes) {
        final DiffSummary diffSummary = new DiffSummary();
        groupDiffs.forEach(diff -> updateEntityDiffCounts(
                diffSummary.getGroupDiffCounts(),
                criticalAttributes,
                diff.getDiffType(),
                diff.getScimAttributes().orElse(NO_ATTRIBUTE_MAP),
                diff.getDownstreamAttributes().orElse(NO_ATTRIBUTE_MAP)));
        return diffSummary;
    }

    public DiffSummary processUserDiffSummary(final List<UserDiff> userDiffs, final Set<String> criticalAttributes) {
        final DiffSummary diffSummary = new DiffSummary();
        // Each user is counted twice: once in the with-devices or without-devices bucket, and once
        // in the all-users bucket.
        userDiffs.forEach(diff -> {
            final DiffType diffType = diff.getDiffType();
            final Map<String, String> scimAttributes = diff.getScimAttributes().orElse(NO_ATTRIBUTE_MAP);
            final Map<String, String> downstreamAttributes = diff.getDownstreamAttributes().orElse(NO_ATTRIBUTE_MAP);
            if (hasDevice(downstreamAttributes)) {
                updateEntityDiffCounts(diffSummary.getUsersWithDevicesDiffCounts(), criticalAttributes, diffType, scimAttributes, downstreamAttributes);
            } else {
                updateEntityDiffCounts(diffSummary.getUsersWithoutDevicesDiffCounts(), criticalAttributes, diffType, scimAttributes, downstreamAttributes);
            }
            updateEntityDiffCounts(diffSummary.getAllUserDiffCounts(), criticalAttributes, diffType, scimAttributes, downstreamAttributes);
        });
        return diffSummary;
    }

    public DiffSummary processMembershipDiffSummary(final List<MembershipDiff> membershipDiffs) {
        final DiffSummary diffSummary = new DiffSummary();
        // Memberships are tallied only by DiffType. Empty attribute maps and no critical
        // attributes are passed, so an EXISTING membership raises the existing count and nothing
        // else.
        membershipDiffs.forEach(diff -> {
            if (hasDevice(diff.getDownstreamAttributes())) {
                updateEntityDiffCounts(diffSummary.getMembershipDiffCountsForUsersWithDevices(), NO_CRITICAL_ATTRIBUTES, diff.getDiffType(), NO_ATTRIBUTE_MAP, NO_ATTRIBUTE_MAP);
            } else {
                updateEntityDiffCounts(diffSummary.getMembershipDiffCountsForUsersWithoutDevices(), NO_CRITICAL_ATTRIBUTES, diff.getDiffType(), NO_ATTRIBUTE_MAP, NO_ATTRIBUTE_MAP);
            }
            updateEntityDiffCounts(diffSummary.getMembershipDiffCounts(), NO_CRITICAL_ATTRIBUTES, diff.getDiffType(), NO_ATTRIBUTE_MAP, NO_ATTRIBUTE_MAP);
        });
        return diffSummary;
    }

    private void updateEntityDiffCounts(final EntityDiffCounts diffCountsToUpdate,
                                        final Set<String> criticalAttributes,
                                        final DiffType diffType,
                                        final Map<String, String> scimAttributes,
                                        final Map<String, String> downstreamAttributes) {
        switch (diffType) {
            case MISSING -> diffCountsToUpdate.addToMissingCount(1);
            case EXISTING -> processDiff(scimAttributes, downstreamAttributes, diffCountsToUpdate, criticalAttributes);
            case NEW -> diffCountsToUpdate.addToNewCount(1);
            // Any DiffType other than these three fails the whole summary with
            // IllegalStateException.
            default -> throw new IllegalStateException("Unexpected value: " + diffType);
        }
    }

    private void processDiff(final Map<String, String> scimAttributes,
                             final Map<String, String> downstreamAttributes,
                             final EntityDiffCounts diffCountsToUpdate,
                             final Set<String> criticalAttributes) {
        // Every key on either side counts as a differing attribute, and values are not compared
        // here. deviceCount is removed so it never counts as a diff, since this class uses it only
        // to choose a device bucket.
        final Set<String> attributesInDiff = Stream.of(scimAttributes.keySet(), downstreamAttributes.keySet())
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
        attributesInDiff.remove("deviceCount");
        // One entry can raise both counters. With critical {email} and keys {email, title}, the
        // existing, critical and non-critical counts each rise by 1, and attributeDiffs gains
        // email=1 and title=1. An existing entry with no keys raises only the existing count.
        final boolean hasDiffInCriticalAttributes = attributesInDiff.stream()
                .anyMatch(criticalAttributes::contains);
        final boolean hasDiffInNonCriticalAttributes = attributesInDiff.stream()
                .anyMatch(a -> !criticalAttributes.contains(a));
        diffCountsToUpdate.addToExistingCount(1);
        if (hasDiffInCriticalAttributes) {
            diffCountsToUpdate.addToDiffCountWithCriticalAttribute(1);
        }
        if (hasDiffInNonCriticalAttributes) {
            diffCountsToUpdate.addToDiffCountWithNonCriticalAttribute(1);
        }

        attributesInDiff.forEach(key -> diffCountsToUpdate.getAttributeDiffs().merge(key, 1, Integer::sum));
    }

    private boolean hasDevice(final Map<String, String> attributes) {
        // A null or non-numeric deviceCount means no device. A value that is creatable but not an
        // int, such as "2.5", makes toInt return 0, so it also means no device.
        return NumberUtils.isCreatable(attributes.get("deviceCount"))
                && NumberUtils.toInt(attributes.get("deviceCount")) > 0;
    }
}
