/*
 * Registers the full OpenLDAP batch sync as a Spring component. The process method runs, in this
 * order, the OpenLDAP user action, the parent-and-nested group action, the group action, the group
 * members action and the shared user-and-group delete action. The nested-group check never rejects
 * a run, so every request reaches the actions whatever its nested member flag.
 */
package com.vmware.vidm.dirsynclib.sync.directory.processors;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.LdapDirectoryDataAction;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.UserGroupDeleteActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapGroupDataActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapGroupMembersActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapParentAndNestedGroupDataActionImpl;
import com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl.openldap.OpenLdapUserDataActionImpl;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class OpenLdapDirectoryCompleteBatchSyncDataProcessor extends AbstractLdapDirectoryDataProcessor {

	private final OpenLdapUserDataActionImpl openLdapUserDataActionImpl;
	private final OpenLdapParentAndNestedGroupDataActionImpl openLdapParentAndNestedGroupDataActionImpl;
	private final OpenLdapGroupDataActionImpl openLdapGroupDataActionimpl;
	private final OpenLdapGroupMembersActionImpl openLdapGroupMembersActionImpl;
	private final UserGroupDeleteActionImpl userGroupDeleteActionImpl;

	/**
	 * Spring injects the five actions through this constructor. The parameter order here differs
	 * from the run order, which only getProcessors sets.
	 */
	@Autowired
	public OpenLdapDirectoryCompleteBatchSyncDataProcessor(final OpenLdapUserDataActionImpl openLdapUserDataActionImpl,
												  final OpenLdapGroupDataActionImpl openLdapGroupDataActionimpl,
												  final OpenLdapGroupMembersActionImpl openLdapGroupMembersActionImpl,
												  final OpenLdapParentAndNestedGroupDataActionImpl openLdapParentAndNestedGroupDataActionImpl,
												  final UserGroupDeleteActionImpl userGroupDeleteActionImpl) {

		this.openLdapUserDataActionImpl = openLdapUserDataActionImpl;
		this.openLdapGroupDataActionimpl = openLdapGroupDataActionimpl;
		this.openLdapGroupMembersActionImpl = openLdapGroupMembersActionImpl;
		this.userGroupDeleteActionImpl = userGroupDeleteActionImpl;
		this.openLdapParentAndNestedGroupDataActionImpl = openLdapParentAndNestedGroupDataActionImpl;
	}
	
	@Override
	protected List<LdapDirectoryDataAction> getProcessors() {		
		
		// The parent-and-nested group action runs second here, although it is the fourth
		// constructor argument, and the delete action runs last. A new list is built on each call.
		return Lists.newArrayList(this.openLdapUserDataActionImpl, 					
								  this.openLdapParentAndNestedGroupDataActionImpl,
								  this.openLdapGroupDataActionimpl,
								  this.openLdapGroupMembersActionImpl,
								  this.userGroupDeleteActionImpl);
	}

	@Override
	protected boolean isDisabledSyncingNestedGroupsAndMembers(final boolean fetchNestedGroupMembers) {
		// This always returns false, so fetchNestedGroupMembers never stops process for this
		// processor.
		return false;
	}
	
}
