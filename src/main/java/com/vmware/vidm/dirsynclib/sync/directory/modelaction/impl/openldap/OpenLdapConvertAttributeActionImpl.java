/*
 * Replaces the raw OpenLDAP groups and users held in a sync accumulator with their mapped forms.
 * doAction builds a group mapper from the group attribute mappings and the DN-to-mapped-group-name
 * table, and a user mapper from the user attribute mappings. It takes one domain name from the
 * configured base DN and passes it to both mappers. Groups are converted first and users second,
 * and the accumulator's contents are swapped for each.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.model.directorysync.config.DirectorySyncQueryConfig;
import com.vmware.vidm.dirsynclib.sync.directory.accumulators.SyncDataAccumulator;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.ConvertAttributeAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap.OpenLdapGroupMapper;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.attribute.mappers.openldap.OpenLdapUserMapper;

import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class OpenLdapConvertAttributeActionImpl implements ConvertAttributeAction {

	@Override
	public void doAction(DirectorySyncQueryConfig directorySyncQueryConfig, DirectoryConfiguration directoryConfiguration,
			SyncDataAccumulator resultAccumulator) {

		OpenLdapGroupMapper groupMapper = new OpenLdapGroupMapper(
				directorySyncQueryConfig.getGroupQueryConfig().getGroupAttributeMappings(),
				directorySyncQueryConfig.getGroupQueryConfig().getDistinguishedNameToMappedGroupName());
		OpenLdapUserMapper userMapper = new OpenLdapUserMapper(
				directorySyncQueryConfig.getUserQueryConfig().getUserAttributeMappings());

		String domainName = getDomainNameFromConfig(directoryConfiguration);

		// The mapper reads the accumulator's current groups before they are cleared, so the mapped
		// list is complete before the old entries are dropped.
		List<Group> groupsToSync = groupMapper.map(resultAccumulator.getGroups(), domainName);
		// After clear and accumulate, the accumulator holds only mapped groups, so a later step
		// never sees raw and mapped entries side by side.
		resultAccumulator.getGroups().clear();
		resultAccumulator.accumulateGroups(groupsToSync);

		List<User> usersToSync = userMapper.map(resultAccumulator.getUsers(), domainName);
		resultAccumulator.getUsers().clear();
		resultAccumulator.accumulateUsers(usersToSync);
	}

	private String getDomainNameFromConfig(DirectoryConfiguration directoryConfiguration) {
		// The cast requires the configuration to implement LdapConfigurable; any other type throws
		// ClassCastException before mapping starts.
		LdapConfigurable ldapConfigurable = (LdapConfigurable) directoryConfiguration;
		return LdapUtils.getDomainFromDn(ldapConfigurable.getBaseDN());
	}
}
