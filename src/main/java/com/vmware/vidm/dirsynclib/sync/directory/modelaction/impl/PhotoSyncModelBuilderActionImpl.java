/*
 * Builds a CanonicalDirectory holding only the accumulator's users, and copies the alerts into the
 * returned WithAlerts.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.CanonicalDirectory;
import com.vmware.vidm.dirsynclib.model.directorysync.WithAlerts;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ModelBuilderAction;

import java.util.ArrayList;

import org.springframework.stereotype.Component;

@Component
public class PhotoSyncModelBuilderActionImpl implements ModelBuilderAction {

    /**
     * Unlike ModelBuilderActionImpl, this adds no groups and prunes no member or parent external
     * IDs; any groups left in the accumulator are ignored.
     */
    @Override
    public WithAlerts<CanonicalDirectory> buildModel(final SyncDataAccumulator syncDataAccumulator) {
        final CanonicalDirectory model = populateModel(syncDataAccumulator);
        return new WithAlerts<>(model, new ArrayList<>(syncDataAccumulator.getAlerts()));
    }

    private CanonicalDirectory populateModel(final SyncDataAccumulator syncDataAccumulator) {
        final CanonicalDirectory model = new CanonicalDirectory();

        for (User user : syncDataAccumulator.getUsers()) {
            model.add(user);
        }

        return model;
    }

}
