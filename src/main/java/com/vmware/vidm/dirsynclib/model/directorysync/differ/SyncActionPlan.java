/*
 * Bundles the three kinds of action a sync diff yields, object, membership and parent-link
 * actions, into one holder. The fields are final, but each set is stored and returned as given, so
 * changes made to a set through a getter or by the caller are visible here.
 */
package com.vmware.vidm.dirsynclib.model.directorysync.differ;

import java.util.Set;

/**
 * A data model class to represent the list of changes that should be sent to the corresponding endpoint (IDP).
 */

public final class SyncActionPlan {
    private final Set<ObjectSyncAction> objectSyncActions;
    private final Set<MembershipSyncAction> membershipSyncActions;
    private final Set<ParentSyncAction> parentSyncActions;

    /**
     * The arguments are not checked for null, and the sets are not copied.
     */
    public SyncActionPlan(Set<ObjectSyncAction> objectSyncActions,
                          Set<MembershipSyncAction> membershipSyncActions,
                          Set<ParentSyncAction> parentSyncActions) {
        this.objectSyncActions = objectSyncActions;
        this.membershipSyncActions = membershipSyncActions;
        this.parentSyncActions = parentSyncActions;
    }

    public Set<ObjectSyncAction> getObjectSyncActions() {
        return objectSyncActions;
    }

    public Set<MembershipSyncAction> getMembershipSyncActions() {
        return membershipSyncActions;
    }

    public Set<ParentSyncAction> getParentSyncActions() {
        return parentSyncActions;
    }
}
