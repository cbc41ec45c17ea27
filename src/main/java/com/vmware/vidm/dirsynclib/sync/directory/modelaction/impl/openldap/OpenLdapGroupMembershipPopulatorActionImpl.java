package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.GroupMembershipPopulatorAction;

import org.springframework.stereotype.Component;

/**
 * This class does POST processing of the data by adding the group memberships.
 */
@Component
public class OpenLdapGroupMembershipPopulatorActionImpl implements GroupMembershipPopulatorAction {

    /**
     * Method for running the action.
     *
     * @param directorySyncQueryConfig query config
     * @param directoryConfiguration   directory configuration
     * @param resultAccumulator        result accumulator
     *
     */
    @Override
    public void doAction(DirectorySyncQueryConfig directorySyncQueryConfig,
                         DirectoryConfiguration directoryConfiguration, SyncDataAccumulator resultAccumulator) {
        // A new populator is created on every call. Per-run membership state therefore never lives
        // on this shared Spring singleton, and concurrent runs do not see each other's data.
        OpenLdapGraphDataMembershipPopulator graphDataMembershipPopulator =
                new OpenLdapGraphDataMembershipPopulator(directorySyncQueryConfig,
                        resultAccumulator, directoryConfiguration);
        graphDataMembershipPopulator.processMemberships();
    }
}
