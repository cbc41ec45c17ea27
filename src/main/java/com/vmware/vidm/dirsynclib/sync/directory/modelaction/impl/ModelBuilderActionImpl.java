/*
 * Builds the canonical directory model from an accumulator. Groups and then users are added to a
 * CanonicalDirectory. Each group's member and parent external IDs that match no object in the
 * model are then removed, and the alerts are copied into the returned WithAlerts.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.CanonicalObject;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelBuilderAction;

import java.util.ArrayList;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ModelBuilderActionImpl implements ModelBuilderAction {

    private static final Logger logger = LoggerFactory.getLogger(ModelBuilderActionImpl.class);

    @Override
    public WithAlerts<CanonicalDirectory> buildModel(final SyncDataAccumulator syncDataAccumulator) {
        logger.info("Started building final directory model object");

        final CanonicalDirectory model = populateModel(syncDataAccumulator);

        // Pruning runs after both groups and users are in the model, so a member ID stays valid if
        // it matches either a user or a group.
        clearInvalidUserExternalIdsFromGroups(model, syncDataAccumulator.getGroups());

        clearInvalidGroupParentExternalIdsFromGroups(model, syncDataAccumulator.getGroups());

        logger.info("Finished building final directory model object");
        // The alerts are copied into a new list, so later additions to the accumulator's alert
        // collection do not reach the result.
        return new WithAlerts<>(model, new ArrayList<>(syncDataAccumulator.getAlerts()));
    }

    private CanonicalDirectory populateModel(final SyncDataAccumulator syncDataAccumulator) {
        final CanonicalDirectory model = new CanonicalDirectory();

        for (Group group : syncDataAccumulator.getGroups()) {
            model.add(group);
        }

        for (User user : syncDataAccumulator.getUsers()) {
            model.add(user);
        }
        return model;
    }

    @VisibleForTesting
    void clearInvalidUserExternalIdsFromGroups(final CanonicalDirectory model, final Collection<Group> groups) {
        for (Group group : groups) {
            for (String memberExternalId : group.getMemberExternalIds().keySet()) {
                CanonicalObject memberUser = model.getByExternalId(memberExternalId);
                if (memberUser == null) {
                    group.removeMemberExternaId(memberExternalId);
                }
            }
        }
    }

    @VisibleForTesting
    void clearInvalidGroupParentExternalIdsFromGroups(final CanonicalDirectory model, final Collection<Group> groups) {
        for (Group group : groups) {
            for (String parentExternalId : group.getParentExternalIds()) {
                CanonicalObject parentGroup = model.getByExternalId(parentExternalId);
                if (parentGroup == null) {
                    group.removeParentExternalId(parentExternalId);
                }
            }
        }
    }
}
