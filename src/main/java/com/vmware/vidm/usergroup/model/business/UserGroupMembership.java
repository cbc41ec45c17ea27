/*
 * Links a user to a group by their Long internal ids; the with* setters call the plain setters and
 * return the same instance for chaining.
 */
package com.vmware.vidm.usergroup.model.business;

import com.vmware.vidm.usergroup.model.Processable;

public interface UserGroupMembership extends Processable {

    Long getGroupId();

    Long getUserId();

    void setUserId(Long userId);

    void setGroupId(Long groupId);

    default UserGroupMembership withUserId(Long userId) {
        setUserId(userId);
        return this;
    }

    default UserGroupMembership withGroupId(Long groupId) {
        setGroupId(groupId);
        return this;
    }

}
