/*
 * Accessors for signing-key rotation: a nullable on/off flag and an int interval.
 */
package com.vmware.vidm.accesscontrol.model;

public interface SigningKeyRotation {

  Boolean isEnabled();

  void setEnabled(Boolean enabled);

  int getRotationInterval();

  void setRotationInterval(int rotationInterval);

}
