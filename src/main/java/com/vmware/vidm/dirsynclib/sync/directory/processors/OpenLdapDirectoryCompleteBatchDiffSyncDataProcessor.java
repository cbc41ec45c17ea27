/*
 * Registers the OpenLDAP diff-sync actions for users, groups and group members as a Spring
 * component, and process runs them in that order. Like the LDAP diff processor, it refuses runs
 * that request nested group member fetching, because its check returns that request flag.
 */
package com.vmware.vidm.dirsynclib.sync.directory.processors;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.LdapDirectoryDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.diff.OpenLdapDiffSyncGroupDataActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.diff.OpenLdapDiffSyncGroupMembersActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.diff.OpenLdapDiffSyncUserDataActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDirectoryCompleteBatchDiffSyncDataProcessor extends AbstractLdapDirectoryDataProcessor {

	private final OpenLdapDiffSyncUserDataActionImpl openLdapDiffSyncUserDataAction;
	private final OpenLdapDiffSyncGroupDataActionImpl openLdapDiffSyncGroupDataAction;
	private final OpenLdapDiffSyncGroupMembersActionImpl openLdapDiffSyncGroupMembersAction;

	@Autowired
	public OpenLdapDirectoryCompleteBatchDiffSyncDataProcessor(final OpenLdapDiffSyncUserDataActionImpl openLdapDiffSyncUserDataAction,
													  final OpenLdapDiffSyncGroupDataActionImpl openLdapDiffSyncGroupDataAction,
													  final OpenLdapDiffSyncGroupMembersActionImpl openLdapDiffSyncGroupMembersAction) {
		this.openLdapDiffSyncUserDataAction = openLdapDiffSyncUserDataAction;
		this.openLdapDiffSyncGroupDataAction = openLdapDiffSyncGroupDataAction;
		this.openLdapDiffSyncGroupMembersAction = openLdapDiffSyncGroupMembersAction;
	}

	@Override
	protected List<LdapDirectoryDataAction> getProcessors() {
		// The order here sets the run order in process: users, then groups, then group members.
		// The list is rebuilt on each call.
		return Lists.newArrayList(openLdapDiffSyncUserDataAction,
								  openLdapDiffSyncGroupDataAction,
								  openLdapDiffSyncGroupMembersAction);
	}

	@Override
	protected boolean isDisabledSyncingNestedGroupsAndMembers(final boolean fetchNestedGroupMembers) {
		// A true flag makes process throw NotSupportedNestedGroupsAndMembersSyncException before
		// any of the three actions runs; a false flag lets all of them run.
		return fetchNestedGroupMembers;
	}
	
}
