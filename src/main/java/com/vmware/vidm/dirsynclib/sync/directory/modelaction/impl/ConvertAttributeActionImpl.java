/*
 * Replaces the groups and users held in the sync accumulator with versions mapped through the
 * configured attribute mappings. For each kind, the accumulator's list is mapped first, then the
 * list returned by its getter is cleared and the mapped result is accumulated, so the mapping
 * always reads the fetched objects before they are removed.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ConvertAttributeAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.GroupMapper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.UserMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class ConvertAttributeActionImpl implements ConvertAttributeAction {

    private final static Logger logger = LoggerFactory.getLogger(ConvertAttributeActionImpl.class);

    @Override
    public void doAction(DirectorySyncQueryConfig directorySyncQueryConfig,
            DirectoryConfiguration directoryConfiguration, SyncDataAccumulator resultAccumulator) {
        logger.info("Started attribute conversion of fetched objects");
        // Group mapping also takes the map from distinguished name to mapped group name, which
        // user mapping does not use.
        GroupMapper groupMapper = new GroupMapper(
                directorySyncQueryConfig.getGroupQueryConfig().getGroupAttributeMappings(),
                directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName());
        UserMapper userMapper = new UserMapper(directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());

        // Mapping must come before the clear below; clearing first would hand the mapper an empty
        // list and leave no groups to accumulate.
        List<Group> groupsToSync = groupMapper.map(resultAccumulator.getGroups());
        resultAccumulator.getGroups().clear();
        resultAccumulator.accumulateGroups(groupsToSync);

        // Same map, clear, re-add order for users, with only the user attribute mappings.
        List<User> usersToSync = userMapper.map(resultAccumulator.getUsers());
        resultAccumulator.getUsers().clear();
        resultAccumulator.accumulateUsers(usersToSync);
        logger.info("Finished attribute conversion of fetched objects");
    }

}
