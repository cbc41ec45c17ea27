/*
 * Accessors for token retention: a nullable on/off flag and an int interval.
 */
package com.vmware.vidm.accesscontrol.model;

public interface TokenRetention {

  Boolean isEnabled();

  void setEnabled(Boolean enabled);

  int getRetentionInterval();

  void setRetentionInterval(int retentionInterval);

}
