package com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;

/**
 * Encapsulation of details for a group operation that might be included in a fail safe event.  This might be used
 * to hold group details.
 */
public class GroupFailSafeEventDetail extends AbstractFailSafeEventDetail {
	/**
	 * Final and set only in the constructor; a null group is stored unchecked.
	 */
	private final Group group;
	

	/**
	 * Constructs a new group details object with the given group object.
	 * 
	 * @param group the group to hold
	 */
	public GroupFailSafeEventDetail(Group group) {
		this.group = group;
	}
	
	
	public Group getGroup() {
		return group;
	}
}
