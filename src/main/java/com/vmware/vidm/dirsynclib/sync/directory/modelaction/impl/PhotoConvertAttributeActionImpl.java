/*
 * Prepares the accumulator for a users-only pass. Groups are cleared, and the users are mapped
 * through a UserMapper built from the configured user attribute mappings. The accumulator's users
 * are then replaced by the mapped list.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ConvertAttributeAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.UserMapper;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class PhotoConvertAttributeActionImpl implements ConvertAttributeAction {

    @Override
    public void doAction(final DirectorySyncQueryConfig directorySyncQueryConfig,
                         final DirectoryConfiguration directoryConfiguration,
                         final SyncDataAccumulator resultAccumulator) {
        final UserMapper userMapper = new UserMapper(directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());

        resultAccumulator.getGroups().clear();

        // Mapping happens before the users are cleared below, so the mapper reads the original
        // users; clearing first would leave it nothing to map.
        final List<User> usersToSync = userMapper.map(resultAccumulator.getUsers());

        resultAccumulator.getUsers().clear();
        resultAccumulator.accumulateUsers(usersToSync);

    }

}
