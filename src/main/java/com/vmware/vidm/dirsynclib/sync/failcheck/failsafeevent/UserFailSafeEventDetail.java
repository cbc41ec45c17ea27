package com.vmware.vidm.dirsynclib.sync.failcheck.failsafeevent;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.User;

/**
 * Encapsulation of details for a user operation that might be included in a fail safe event.  This might be used
 * to hold user details.
 */
public class UserFailSafeEventDetail extends AbstractFailSafeEventDetail {
	/**
	 * Final and set only in the constructor; a null user is stored unchecked.
	 */
	private final User user;
	

	/**
	 * Constructs a new user details object with the given user object.
	 * 
	 * @param user the user to hold
	 */
	public UserFailSafeEventDetail(User user) {
		this.user = user;
	}
	
	
	public User getUser() {
		return user;
	}
}
