package com.vmware.vidm.dirsynclib.sync.differ;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.MembershipSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ParentSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.SyncActionPlan;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.validation.annotation.Validated;

/**
 * Builds the full plan for making the target directory match the source: object creates, updates
 * and deletes, plus group membership and parent changes.
 */
@Component
@Validated
public class DirectorySyncDiffer {
    private static final Logger logger = LoggerFactory.getLogger(DirectorySyncDiffer.class);

    private SortedDiffer sortedDiffer;

    @Autowired
    public DirectorySyncDiffer(SortedDiffer sortedDiffer) {
        this.sortedDiffer = sortedDiffer;
    }

    /**
     * Diff source to target and get a plan of all sync actions to be performed
     */
    public SyncActionPlan getSyncActionPlan(@Nonnull CanonicalDirectory sourceDirectory,
            @Nonnull CanonicalDirectory targetDirectory) {

        // This is wall-clock timing for the log line only. The integer division rounds down, so a
        // 1999 ms run logs 1 second and anything under 1000 ms logs 0.
        long startTime = System.currentTimeMillis();
        // Get Sync actions for all objects between source and destination Canonical directories
        Set<ObjectSyncAction> objectSyncActions = getObjectSyncActions(sourceDirectory, targetDirectory);

        // From Objects in source and destination directories; filter user and groups into 2 groups - user externalId
        // keyed map and group externalId keyed map
        Pair<Map<String, User>, Map<String, Group>> usersGroupsPairByExternalIdFromSourceDir =
                SyncActionUtil.getUsersGroupsPairByExternalId(sourceDirectory.getDirectoryObjects());
        // Both maps are built once and shared by the membership and parent diffs, so every lookup
        // by externalId is a hash lookup.
        Pair<Map<String, User>, Map<String, Group>> usersGroupsPairByExternalIdFromTargetDir =
                SyncActionUtil.getUsersGroupsPairByExternalId(targetDirectory.getDirectoryObjects());

        // Compute Sync actions for memberships and parents of all individual groups
        Set<MembershipSyncAction> membershipSyncActions = getMembershipSyncActions(usersGroupsPairByExternalIdFromSourceDir,
                usersGroupsPairByExternalIdFromTargetDir);
        Set<ParentSyncAction> parentSyncActions = getParentSyncActions(usersGroupsPairByExternalIdFromSourceDir.getRight(),
                usersGroupsPairByExternalIdFromTargetDir.getRight());

        // Filter out MembershipSyncActions and ParentSyncActions for objects that are going to be deleted
        Pair<Set<User>, Set<Group>> deletedUsersAndGroups = SyncActionUtil.getObjectsWithActionDelete(objectSyncActions);
        // Runs after all three action sets exist and edits the membership and parent sets in
        // place. Matching depends on User and Group equals and hashCode, since delete actions hold
        // the target-side objects.
        SyncActionUtil.omitMembershipSyncActionForDeletedObjects(membershipSyncActions, deletedUsersAndGroups);
        SyncActionUtil.omitParentSyncActionForDeletedGroups(parentSyncActions, deletedUsersAndGroups.getRight());

        long endTime = System.currentTimeMillis();
        logger.info("Time taken by differ operation: {} seconds", Long.valueOf((endTime - startTime) / 1000L));

        // Each set is a TreeSet, so actions come out in their natural order and two actions that
        // compare equal are kept once.
        return new SyncActionPlan(objectSyncActions, membershipSyncActions, parentSyncActions);
    }

    /**
     * Get the list of actions required to sync source directory to the target directory
     */
    Set<ObjectSyncAction> getObjectSyncActions(CanonicalDirectory sourceDirectory, CanonicalDirectory targetDirectory) {
        // The differ pairs objects whose compareTo is 0 and reports UPDATE only when equals then
        // differs.
        List<Diff<CanonicalObject>> diffs =
                sortedDiffer.diff(sourceDirectory.getDirectoryObjects(), targetDirectory.getDirectoryObjects());
        Set<ObjectSyncAction> syncActions = new TreeSet<>();
        diffs.forEach(diff -> syncActions.add(new ObjectSyncAction(diff.getType(), diff.getElement())));
        return syncActions;
    }

    /**
     * Only groups present in the source are walked, so a group found only in the target gets no
     * membership actions here; its object delete covers it. Member maps are keyed by member
     * externalId, with the membership kind as the value.
     */
    private Set<MembershipSyncAction> getMembershipSyncActions(
            Pair<Map<String, User>, Map<String, Group>> userGroupPairByExternalIdFromSourceDir,
            Pair<Map<String, User>, Map<String, Group>> userGroupPairByExternalIdFromTargetDir) {
        Set<MembershipSyncAction> syncActions = new TreeSet<>();
        // For each group from source, compute if any of member needs to be added/deleted
        Map<String, Group> sourceDirGroupsByExternalId = userGroupPairByExternalIdFromSourceDir.getRight();
        Map<String, User> sourceDirUsersByExternalId = userGroupPairByExternalIdFromSourceDir.getLeft();

        Map<String, Group> targetDirGroupsByExternalId = userGroupPairByExternalIdFromTargetDir.getRight();
        Map<String, User> targetDirUsersByExternalId = userGroupPairByExternalIdFromTargetDir.getLeft();

        for (Group groupFromSourceDir : sourceDirGroupsByExternalId.values()) {
            Group groupFromTargetDir = targetDirGroupsByExternalId.get(groupFromSourceDir.getExternalId());
            if (groupFromTargetDir == null) {
                //target group does not exist, compare against an empty group
                groupFromTargetDir = new Group();
            }

            // Diff for the membership
            List<Diff<String>> diffs = sortedDiffer.mapDiff(groupFromSourceDir.getMemberExternalIds(),
                    groupFromTargetDir.getMemberExternalIds());
            // mapDiff yields DELETE with only the key, CREATE for a member new to the group, and
            // UPDATE when only the membership value changed. A user lookup returns null when the
            // id is not a user of that directory.
            for (Diff<String> diff : diffs) {
                if (Diff.Type.DELETE.equals(diff.getType())) {
                    // A removed member may be absent from the source, so the user is taken from
                    // the target map.
                    syncActions.add(new MembershipSyncAction(Diff.Type.DELETE,
                            targetDirUsersByExternalId.get(diff.getElement()), groupFromSourceDir));
                } else {
                    // use the source user; the membership value tells whether the membership is direct
                    syncActions.add(
                            new MembershipSyncAction(diff.getType(), sourceDirUsersByExternalId.get(diff.getElement()),
                            groupFromSourceDir, StringUtils.equalsIgnoreCase("DIRECT", diff.getElementRhs())));
                }
            }
        }
        return syncActions;
    }

    /**
     * Generate parent sync actions (Operation and Canonical Group)
     */

    private Set<ParentSyncAction> getParentSyncActions(Map<String, Group> sourceDirGroupsByExternalId,
            Map<String, Group> targetDirGroupsByExternalId) {
        Set<ParentSyncAction> syncActions = new TreeSet<>();
        // This is the same walk as for memberships: groups found only in the target are skipped
        // here.
        for (Group groupFromSourceDir : sourceDirGroupsByExternalId.values()) {
            Group groupFromTargetDir = targetDirGroupsByExternalId.get(groupFromSourceDir.getExternalId());
            if (groupFromTargetDir == null) {
                //target group does not exist, compare against an empty group
                groupFromTargetDir = new Group();
            }

            // Calculate the difference between source and target for parents
            List<Diff<String>> diffs = sortedDiffer.diff(groupFromSourceDir.getParentExternalIds(),
                    groupFromTargetDir.getParentExternalIds());
            for (Diff<String> diff : diffs) {
                // Parent ids are plain strings, whose compareTo and equals agree, so diff never
                // yields UPDATE and the else branch only sees DELETE.
                if (Diff.Type.CREATE.equals(diff.getType())) {
                    // A new parent is resolved among source groups and a removed one among target
                    // groups. Either lookup returns null when the id is not a group of that
                    // directory.
                    syncActions.add(new ParentSyncAction(Diff.Type.CREATE, groupFromSourceDir,
                            sourceDirGroupsByExternalId.get(diff.getElement())));
                } else {
                    syncActions.add(new ParentSyncAction(Diff.Type.DELETE, groupFromSourceDir,
                            targetDirGroupsByExternalId.get(diff.getElement())));
                }
            }
        }
        return syncActions;
    }
}
