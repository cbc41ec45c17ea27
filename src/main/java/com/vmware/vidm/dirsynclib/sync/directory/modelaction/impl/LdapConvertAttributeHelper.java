/*
 * Rewrites the users and groups held in a sync accumulator by passing them through mappers built
 * from the query configuration's attribute mappings. Each method maps the accumulator's current
 * collection, empties that collection and then hands the mapped result back through the
 * accumulator, so it belongs after the raw entries have been accumulated.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.GroupMapper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.UserMapper;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Has all logic related to process attributes fetched from Ldap
 */
public class LdapConvertAttributeHelper {

   private static final Logger logger = LoggerFactory.getLogger(LdapConvertAttributeHelper.class);

   /**
    * Static-only helper; the private constructor blocks instantiation.
    */
   private LdapConvertAttributeHelper() {

   }

   public static void convertUserAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
         final SyncDataAccumulator resultAccumulator) {
      logger.info("Started attribute conversion of fetched users from ldap");
      UserMapper userMapper = new UserMapper(directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());
      List<User> usersToSync = userMapper.map(resultAccumulator.getUsers());
      // Mapping has already read the accumulator's users, so clearing is safe here; clearing
      // before accumulateUsers keeps the raw entries from staying next to the mapped ones.
      resultAccumulator.getUsers().clear();
      resultAccumulator.accumulateUsers(usersToSync);
      logger.info("Finished attribute conversion of fetched users from ldap");
   }

   public static void convertGroupAttributes(final DirectorySyncQueryConfig directorySyncQueryConfig,
         final SyncDataAccumulator resultAccumulator) {
      logger.info("Started attribute conversion of fetched groups from ldap");
      // Unlike users, groups also need the DN-to-mapped-group-name table from the group query
      // config.
      GroupMapper groupMapper = new GroupMapper(directorySyncQueryConfig.getGroupQueryConfig().getGroupAttributeMappings(),
            directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName());
      List<Group> groupsToSync = groupMapper.map(resultAccumulator.getGroups());
      // Same map, clear and re-accumulate order as for users.
      resultAccumulator.getGroups().clear();
      resultAccumulator.accumulateGroups(groupsToSync);
      logger.info("Finished attribute conversion of fetched groups from ldap");
   }
}
