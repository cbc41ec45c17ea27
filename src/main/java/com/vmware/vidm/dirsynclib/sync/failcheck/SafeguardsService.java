/*
 * Turns a Safeguards configuration into the fail-safe list that FailSafeEngine.apply runs against
 * a sync plan, pairing each of eight percentage checks with its configured limit. createFailsafes
 * skips any limit that is null, so an unset safeguard means that check never runs.
 * getClassNamesToThresholds reports the same eight pairings keyed by check class and keeps the
 * nulls. Both methods repeat the same check-to-getter pairings, so a safeguard added to one must
 * be added to the other to keep them consistent.
 */
package com.vmware.vidm.dirsynclib.sync.failcheck;

import com.vmware.horizon.connector.model.Safeguards;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalGroupsRemoved;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalGroupsUpdated;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersCreated;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersRemoved;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersRemovedFromGroup;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckMaxPercentTotalUsersUpdated;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.CheckRemovedGroupWithMaxPercentTotalUsers;
import com.vmware.vidm.dirsynclib.sync.failcheck.failsafecheck.FailSafeCheck;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * Used to create the list of {@link FailSafe} for the safe-guard agent
 * checks.
 */
@Component
public class SafeguardsService {

    /**
     * Builds a new list on each call, and each enabled safeguard gets a fresh check instance. The
     * order below is the order in which the engine runs the checks, and so the order of events in
     * a FailSafeEventException. A null safeguards argument fails with a NullPointerException at
     * the first getter.
     */
    public List<FailSafe> createFailsafes(Safeguards safeguards) {
        List<FailSafe> failSafes = new ArrayList<>();

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckRemovedGroupWithMaxPercentTotalUsers(),
            safeguards.getMaxGroupSizePcForGroupRemoval()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalUsersRemovedFromGroup(),
            safeguards.getMaxUsersPcForRemovalFromGroup()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup(),
            safeguards.getMaxUsersPcForAdditionToGroup()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalUsersCreated(),
            safeguards.getMaxUsersPcForAddition()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalUsersRemoved(),
            safeguards.getMaxUsersPcForRemoval()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalUsersUpdated(),
            safeguards.getMaxUsersPcForUpdate()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalGroupsUpdated(),
            safeguards.getMaxGroupsPcForUpdate()
        );

        addOneFailSafeIfEnabled(
            failSafes,
            new CheckMaxPercentTotalGroupsRemoved(),
            safeguards.getMaxGroupsPcForRemoval()
        );
        return failSafes;
    }

    /**
     * Appends a FailSafe only when a threshold is configured. The null check must come before
     * setThreshold, because unboxing a null Integer into its int parameter would throw. A
     * threshold of 0 still counts as enabled.
     */
    private void addOneFailSafeIfEnabled(
        List<FailSafe> failSafes, FailSafeCheck check, /* nullable */ Integer threshold) {
        if (threshold != null) {
            FailSafe failsafe = new FailSafe();
            failsafe.setCheck(check);
            failsafe.setThreshold(threshold);
            failSafes.add(failsafe);
        }
    }

    /**
     * Returns a mapping from {@link FailSafeCheck} classes, e.g.
     * {@code CheckMaxPercentTotalUsersRemoved}, to their corresponding max value thresholds from
     * the given safeguards object. The values can be {@code null} if they are not configured.
     */
    public Map<Class, /* nullable */ Integer> getClassNamesToThresholds(
        Safeguards safeguards
    ) {
        // Unlike createFailsafes, all eight keys are always present, with a null value for an
        // unset safeguard. Callers must therefore test the value rather than containsKey to find
        // an unset limit. The keys are the check Class objects themselves, not name strings.
        Map<Class, Integer> classNamesToThresholds = new HashMap<>();

        classNamesToThresholds.put(
            CheckRemovedGroupWithMaxPercentTotalUsers.class,
            safeguards.getMaxGroupSizePcForGroupRemoval()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalUsersRemovedFromGroup.class,
            safeguards.getMaxUsersPcForRemovalFromGroup()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalUsersAddedToAlreadyExistingGroup.class,
            safeguards.getMaxUsersPcForAdditionToGroup()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalUsersCreated.class,
            safeguards.getMaxUsersPcForAddition()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalUsersRemoved.class,
            safeguards.getMaxUsersPcForRemoval()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalUsersUpdated.class,
            safeguards.getMaxUsersPcForUpdate()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalGroupsUpdated.class,
            safeguards.getMaxGroupsPcForUpdate()
        );

        classNamesToThresholds.put(
            CheckMaxPercentTotalGroupsRemoved.class,
            safeguards.getMaxGroupsPcForRemoval()
        );

        return classNamesToThresholds;
    }
}
