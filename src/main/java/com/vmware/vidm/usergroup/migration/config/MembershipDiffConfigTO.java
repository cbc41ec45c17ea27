/*
 * Holds the membership diff thresholds: one general threshold and an optional one for users with
 * devices. Both are of MembershipDiffThresholdTO, and the fluent with-methods set a field and
 * return this for chaining. Validation requires the general threshold and descends into whichever
 * thresholds are present.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "MembershipDiffConfig",  description = "Configuration details of migration reporting for memberships")
public class MembershipDiffConfigTO {

   private MembershipDiffThresholdTO threshold;

   /**
    * Unlike the general threshold, this one has no NotNull, so it may be absent; Valid still
    * checks it when it is set.
    */
   private MembershipDiffThresholdTO thresholdForUsersWithDevices;

   @Schema(description = "Thresholds for new and missing memberships")
   @Valid
   @NotNull(message = "migration.threshold.config.required")
   public MembershipDiffThresholdTO getThreshold() {
      return threshold;
   }

   public void setThreshold(MembershipDiffThresholdTO threshold) {
      this.threshold = threshold;
   }

   @Schema(description = "Thresholds for new and missing memberships for users with devices")
   @Valid
   public MembershipDiffThresholdTO getThresholdForUsersWithDevices() {
      return thresholdForUsersWithDevices;
   }

   public void setThresholdForUsersWithDevices(
         MembershipDiffThresholdTO thresholdForUsersWithDevices) {
      this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
   }

   /**
    * Returns this, not a copy, so chaining changes the instance it was called on.
    */
   public MembershipDiffConfigTO withThreshold(MembershipDiffThresholdTO threshold) {
      this.threshold = threshold;
      return this;
   }

   public MembershipDiffConfigTO withThresholdForUsersWithDevices(MembershipDiffThresholdTO thresholdForUsersWithDevices) {
      this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
      return this;
   }
}
