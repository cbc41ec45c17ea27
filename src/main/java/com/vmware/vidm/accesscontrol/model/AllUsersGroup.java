/*
 * Declares a boxed Boolean enable flag for an all-users group setting.
 */
package com.vmware.vidm.accesscontrol.model;

public interface AllUsersGroup {

  Boolean isEnabled();

  void setEnabled(Boolean enabled);
}
