/*
 * A plain value holder, not a JPA entity, for whether signing key rotation is on and its interval.
 * The with methods set a value and return this, so calls can be chained.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.SigningKeyRotation;

public class SigningKeyRotationDb implements SigningKeyRotation {
  /**
   * Boxed, so it stays null until it is set.
   */
  private Boolean enabled;
  private int rotationInterval;

  public Boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  public int getRotationInterval() {
    return rotationInterval;
  }

  public void setRotationInterval(int interval) {
    this.rotationInterval = interval;
  }

  public SigningKeyRotationDb withEnabled(Boolean enabled) {
    setEnabled(enabled);
    return this;
  }

  public SigningKeyRotationDb withRotationInterval(int interval) {
    setRotationInterval(interval);
    return this;
  }
}
