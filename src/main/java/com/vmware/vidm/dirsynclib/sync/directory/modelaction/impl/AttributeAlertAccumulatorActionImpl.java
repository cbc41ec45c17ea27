/*
 * Runs the attribute validators over the groups and users already held in the sync accumulator and
 * adds the alerts they gather back into it. Fresh validators are built from the current query
 * configuration on each call, groups first and then users, and the objects checked are whatever
 * earlier actions left in the accumulator.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.AttributeAlertAccumulatorAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators.GroupAttributeValidatorFilter;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.validators.UserAttributeValidatorFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class AttributeAlertAccumulatorActionImpl implements AttributeAlertAccumulatorAction {

   private final static Logger logger = LoggerFactory.getLogger(AttributeAlertAccumulatorActionImpl.class);

    @Override
    public void doAction(DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration, SyncDataAccumulator resultAccumulator) {
        logger.info("Started alerts generation for fetched objects");
        // The validator is built per call from the group attribute mappings, so no validator state
        // carries over between syncs.
        GroupAttributeValidatorFilter groupAttributeValidatorFilter = new GroupAttributeValidatorFilter(
            directorySyncQueryConfig.getGroupQueryConfig().getGroupAttributeMappings());
        groupAttributeValidatorFilter.filterAndAccumulateAlerts(resultAccumulator.getGroups());
        // Alerts stay inside the validator until this copy; without it they would never reach the
        // sync result.
        resultAccumulator.accumulateAlerts(groupAttributeValidatorFilter.getAccumulatedAlerts());

        UserAttributeValidatorFilter userAttributeValidatorFilter = new UserAttributeValidatorFilter(
              directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());
        // The same validate-then-copy steps for users, driven by the user attribute mappings.
        userAttributeValidatorFilter.filterAndAccumulateAlerts(resultAccumulator.getUsers());
        resultAccumulator.accumulateAlerts(userAttributeValidatorFilter.getAccumulatedAlerts());
        logger.info("Finished alerts generation for fetched objects");
    }

}
