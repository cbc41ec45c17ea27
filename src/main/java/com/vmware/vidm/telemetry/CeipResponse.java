/*
 * Holds the consent reply that checkUserConsent deserializes, where the flag sits in a nested
 * value object under the JSON name ceip_enabled.
 */
package com.vmware.vidm.telemetry;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CeipResponse {
  private Value value;

  public CeipResponse() {
    // A freshly built response reports consent as disabled unless the body sets the flag.
    this.value = new Value();
  }

  public CeipResponse(Value value) {
    this.value = value;
  }

  public Value getValue() {
    return value;
  }

  public void setValue(Value value) {
    this.value = value;
  }

  public static class Value {
    private boolean enabled;

    public Value() {
      this.enabled = false;
    }

    public Value(boolean enabled) {
      this.enabled = enabled;
    }

    @JsonProperty("ceip_enabled")
    public boolean isEnabled() {
      return enabled;
    }

    public void setEnabled(boolean enabled) {
      this.enabled = enabled;
    }
  }
}
