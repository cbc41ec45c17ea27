/*
 * Registers the diff-sync LDAP actions for users, groups and group members as a Spring component,
 * and process runs them in that order. Runs that ask to fetch nested group members are rejected,
 * because this class's check returns the request flag itself.
 */
package com.vmware.vidm.dirsynclib.sync.directory.processors;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.LdapDirectoryDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.diff.LdapDiffSyncGroupDataActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.diff.LdapDiffSyncGroupMembersActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.ldap.diff.LdapDiffSyncUserDataActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapDirectoryCompleteBatchDiffSyncDataProcessor extends AbstractLdapDirectoryDataProcessor {

	private final LdapDiffSyncUserDataActionImpl ldapDiffSyncUserDataAction;
	private final LdapDiffSyncGroupDataActionImpl ldapDiffSyncGroupDataAction;
	private final LdapDiffSyncGroupMembersActionImpl ldapDiffSyncGroupMembersAction;

	@Autowired
	public LdapDirectoryCompleteBatchDiffSyncDataProcessor(final LdapDiffSyncUserDataActionImpl ldapDiffSyncUserDataAction,
			final LdapDiffSyncGroupDataActionImpl ldapDiffSyncGroupDataAction,
			final LdapDiffSyncGroupMembersActionImpl ldapDiffSyncGroupMembersAction) {
		this.ldapDiffSyncUserDataAction = ldapDiffSyncUserDataAction;
		this.ldapDiffSyncGroupDataAction = ldapDiffSyncGroupDataAction;
		this.ldapDiffSyncGroupMembersAction = ldapDiffSyncGroupMembersAction;
	}

	@Override
	protected List<LdapDirectoryDataAction> getProcessors() {
		// A new list is built on every call, and its order is the execution order in process:
		// users first, group members last.
		return Lists.newArrayList(ldapDiffSyncUserDataAction,
								  ldapDiffSyncGroupDataAction,
								  ldapDiffSyncGroupMembersAction);
	}

	@Override
	protected boolean isDisabledSyncingNestedGroupsAndMembers(final boolean fetchNestedGroupMembers) {
		// Returning the flag means that when fetchNestedGroupMembers is true, process logs and
		// throws NotSupportedNestedGroupsAndMembersSyncException; when it is false, all three
		// actions run.
		return fetchNestedGroupMembers;
	}
	
}
