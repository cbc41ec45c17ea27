/*
 * Registers the full LDAP batch sync as a Spring component. Each call to process runs, in this
 * order, the user action, the parent-and-nested group action, the group action, the group members
 * action and the shared user-and-group delete action. Nested group member fetching is never
 * refused here, so process never stops at the nested-group check.
 */
package com.vmware.vidm.dirsynclib.sync.directory.processors;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.LdapDirectoryDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.UserGroupDeleteActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.LdapGroupDataActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.LdapGroupMembersActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.LdapParentAndNestedGroupDataActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.LdapUserDataActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapDirectoryCompleteBatchSyncDataProcessor extends AbstractLdapDirectoryDataProcessor {

	private final LdapUserDataActionImpl ldapUserDataAction;
	private final LdapParentAndNestedGroupDataActionImpl ldapParentAndNestedGroupDataAction;
	private final LdapGroupDataActionImpl ldapGroupDataAction;
	private final LdapGroupMembersActionImpl ldapGroupMembersAction;
	private final UserGroupDeleteActionImpl userGroupDeleteAction;

	@Autowired
	public LdapDirectoryCompleteBatchSyncDataProcessor(final LdapUserDataActionImpl ldapUserDataAction,
			final LdapParentAndNestedGroupDataActionImpl ldapParentAndNestedGroupDataAction,
			final LdapGroupDataActionImpl ldapGroupDataAction,
			final LdapGroupMembersActionImpl ldapGroupMembersAction,
			final UserGroupDeleteActionImpl userGroupDeleteAction) {
		this.ldapUserDataAction = ldapUserDataAction;
		this.ldapParentAndNestedGroupDataAction = ldapParentAndNestedGroupDataAction;
		this.ldapGroupDataAction = ldapGroupDataAction;
		this.ldapGroupMembersAction = ldapGroupMembersAction;
		this.userGroupDeleteAction = userGroupDeleteAction;
	}

	@Override
	protected List<LdapDirectoryDataAction> getProcessors() {
		// The list order is the run order, so the delete action runs only after the other four
		// have returned for this execution. A new list is returned on each call.
		return Lists.newArrayList(ldapUserDataAction,
								  ldapParentAndNestedGroupDataAction,
								  ldapGroupDataAction,
								  ldapGroupMembersAction,
								  userGroupDeleteAction);
	}

	@Override
	protected boolean isDisabledSyncingNestedGroupsAndMembers(final boolean fetchNestedGroupMembers) {
		// The flag is ignored: whether fetchNestedGroupMembers is true or false, process goes on
		// to the actions.
		return false;
	}
	
}
