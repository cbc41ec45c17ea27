/*
 * Carries the signing key rotation settings, an on/off flag and an interval in minutes, which are
 * filled through setters, JSON or the chaining with* methods.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Signing Key Rotation Configuration Properties")
public class SigningKeyRotationTo {
   /**
    * A Boolean wrapper, so it is null until set; nothing here applies the schema default of false.
    */
   private Boolean enabled;
   /**
    * Is 0 until set; the schema's 129600 minutes equals 90 days at 1440 minutes per day.
    */
   private int rotationInterval;

   @Schema(description = "Specifies if signing key rotation is enabled.",
           example = "true",
           defaultValue = "false",
           accessMode = Schema.AccessMode.READ_ONLY)
   public Boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(Boolean enabled) {
      this.enabled = enabled;
   }

   /**
    * In JSON this property is named rotation_interval.
    */
   @JsonProperty(value = "rotation_interval")
   @Schema(description = "Signing key rotation interval in minutes.",
           example = "129600 minutes (90-days)",
           defaultValue = "129600",
           accessMode = Schema.AccessMode.READ_ONLY)
   /**
    * Specifies rotation_interval for Signing Key.
    */
   public int getRotationInterval() {
      return rotationInterval;
   }

   public void setRotationInterval(int rotationInterval) {
      this.rotationInterval = rotationInterval;
   }

   /**
    * Assigns the field directly rather than calling setEnabled, unlike withRotationInterval, which
    * goes through its setter.
    */
   public SigningKeyRotationTo withEnabled(Boolean enabled) {
      this.enabled = enabled;
      return this;
   }

   public SigningKeyRotationTo withRotationInterval(int rotationInterval) {
      this.setRotationInterval(rotationInterval);
      return this;
   }
}
