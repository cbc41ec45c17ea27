/*
 * Pairs an on/off flag with an int dormancy threshold for JIT user deactivation.
 */
package com.vmware.vidm.accesscontrol.model;

public interface DeactivateJitUser {

  Boolean isEnabled();

  void setEnabled(Boolean enabled);

  int getDormancyThreshold();

  void setDormancyThreshold(int dormancyThreshold);

}
