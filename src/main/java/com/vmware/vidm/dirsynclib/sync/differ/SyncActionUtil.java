package com.vmware.vidm.dirsynclib.sync.differ;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.Diff;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.MembershipSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ObjectSyncAction;
import com.vmware.vidm.dirsynclib.model.directorysync.differ.ParentSyncAction;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.tuple.Pair;

public class SyncActionUtil {
    private SyncActionUtil() {

    }

    // Filters out user and groups for which objectSyncAction is to be deleted from objectSyncActions
    // First returned user set is deleted user set and second returned group set is deleted group set
    static Pair<Set<User>, Set<Group>> getObjectsWithActionDelete(Set<ObjectSyncAction> objectSyncActions) {
        // Hash sets keep the later contains checks constant-time. Set membership follows User and
        // Group equals and hashCode.
        Set<User> deletedUsers = new HashSet<>();
        Set<Group> deletedGroups = new HashSet<>();

        for (ObjectSyncAction objectSyncAction : objectSyncActions) {
            if (Diff.Type.DELETE == objectSyncAction.getOperation()) {
                CanonicalObject canonicalObject = objectSyncAction.getCanonicalObject();
                // Any deleted object that is not a User is cast to Group, so any other
                // CanonicalObject type throws ClassCastException.
                if (canonicalObject instanceof User) {
                    deletedUsers.add((User) canonicalObject);
                } else {
                    deletedGroups.add((Group) canonicalObject);
                }
            }
        }

        return Pair.of(deletedUsers, deletedGroups);
    }

    /**
     * Removes membership action for deleted objects since deleting the object is enough
     * @param membershipSyncActions
     * @param deletedUsersAndGroups
     */
    static void omitMembershipSyncActionForDeletedObjects(Set<MembershipSyncAction> membershipSyncActions,
            Pair<Set<User>, Set<Group>> deletedUsersAndGroups) {
        Set<User> deletedUsers = deletedUsersAndGroups.getLeft();
        Set<Group> deletedGroups = deletedUsersAndGroups.getRight();

        // Removal goes through the iterator, because removing from the set inside the loop would
        // throw ConcurrentModificationException.
        Iterator<MembershipSyncAction> iterator = membershipSyncActions.iterator();
        while (iterator.hasNext()) {
            MembershipSyncAction action = iterator.next();
            // The action is dropped if either side is deleted. A null user from a failed lookup
            // never matches, so its action is kept unless its group is deleted.
            if (deletedUsers.contains(action.getUser()) || deletedGroups.contains(action.getGroup())) {
                iterator.remove();
            }
        }
    }

    /**
     * Removes parent actions for a deleted group since deleting the object is enough
     * @param parentSyncActions
     * @param deletedGroups
     */
    static void omitParentSyncActionForDeletedGroups(Set<ParentSyncAction> parentSyncActions,
            Set<Group> deletedGroups) {
        Iterator<ParentSyncAction> iterator = parentSyncActions.iterator();
        while (iterator.hasNext()) {
            ParentSyncAction action = iterator.next();
            // The action is dropped when either the child or the parent group is deleted.
            if (deletedGroups.contains(action.getParentGroup()) || deletedGroups.contains(action.getGroup())) {
                iterator.remove();
            }
        }
    }

    /**
     * Group Users and Groups by external ids so that lookups go through a hash map
     * @param canonicalObjects
     * @return Pair of Users Map and Group Map keyed by externalIds
     */
    static Pair<Map<String, User>, Map<String, Group>> getUsersGroupsPairByExternalId(
            Collection<CanonicalObject> canonicalObjects) {
        Map<String, Group> dirGroupsByExternalId = new HashMap<>();
        Map<String, User> dirUsersByExternalId = new HashMap<>();

        for (CanonicalObject canonicalObject : canonicalObjects) {
            // if Object is group type add it to dirGroup else add it to dirUser
            if (canonicalObject instanceof Group) {
                // Anything that is not a Group is cast to User. A repeated externalId keeps the
                // last object seen.
                dirGroupsByExternalId.put(canonicalObject.getExternalId(), (Group) canonicalObject);
            } else {
                dirUsersByExternalId.put(canonicalObject.getExternalId(), (User) canonicalObject);
            }
        }
        // Left holds users and right holds groups, and callers rely on this order.
        return Pair.of(dirUsersByExternalId, dirGroupsByExternalId);
    }
}
