package com.vmware.vidm.accesscontrol.model;

/**
 * Groups an enable flag with two int limits in minutes, one for API tokens and one for access
 * tokens.
 */
public interface MaxTokenTtl {

  Boolean isEnabled();

  void setEnabled(Boolean enabled);

  int getMaxApiTokenTtl();

  void setMaxApiTokenTtl(int minutes);

  int getMaxAccessTokenTtl();

  void setMaxAccessTokenTtl(int minutes);
}
