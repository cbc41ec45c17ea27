package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.model.TokenRetention;

/**
 * enabled is a Boolean, so it can be null (unset) as well as false. retentionInterval defaults to
 * 0.
 */
public class TokenRetentionDb implements TokenRetention {
  private Boolean enabled;
  private int retentionInterval;

  @Override
  public Boolean isEnabled() {
    return enabled;
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public int getRetentionInterval() {
    return retentionInterval;
  }

  public void setRetentionInterval(int interval) {
    this.retentionInterval = interval;
  }

  /**
   * Both with-methods set the value and return this for chaining.
   */
  public TokenRetentionDb withEnabled(Boolean enabled) {
    setEnabled(enabled);
    return this;
  }

  public TokenRetentionDb withRetentionInterval(int interval) {
    setRetentionInterval(interval);
    return this;
  }
}
