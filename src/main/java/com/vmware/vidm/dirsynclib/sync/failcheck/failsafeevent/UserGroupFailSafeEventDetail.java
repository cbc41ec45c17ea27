package com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.Group;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;

/**
 * Encapsulation of details for a user group membership operation that might be included in a fail
 * safe event. This holds the user and the group it is added to or removed from.
 */
public class UserGroupFailSafeEventDetail extends AbstractFailSafeEventDetail {
	private final User user;

	private final Group group;

	/**
	 * Constructs a new membership details object with the given user and group.
	 *
	 * @param user the member user
	 * @param group the group
	 */
	public UserGroupFailSafeEventDetail(User user, Group group) {
		this.user = user;
		this.group = group;
	}

	public User getUser() {
		return user;
	}

	public Group getGroup() {
		return group;
	}
}
