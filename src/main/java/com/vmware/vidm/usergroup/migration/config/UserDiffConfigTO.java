/*
 * User diff configuration: it inherits ignored and critical attributes and the required threshold,
 * and adds an optional separate threshold for users with devices.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "UserDiffConfig", description = "Configuration details of migration reporting for Users")
public class UserDiffConfigTO extends EntityDiffConfigTO<UserDiffConfigTO> {

   /**
    * This field has no NotNull, so it may be null; when it is set, Valid checks its Percentage
    * constraints.
    */
   private EntityDiffThresholdTO thresholdForUsersWithDevices;

   @Schema(description = "Thresholds for attribute differences and missing users with devices")
   @Valid
   public EntityDiffThresholdTO getThresholdForUsersWithDevices() {
      return thresholdForUsersWithDevices;
   }

   public void setThresholdForUsersWithDevices(EntityDiffThresholdTO thresholdForUsersWithDevices) {
      this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
   }

   /**
    * Returns UserDiffConfigTO directly, so it chains with the inherited with-methods, which also
    * return this type.
    */
   public UserDiffConfigTO withThresholdForUsersWithDevices(EntityDiffThresholdTO thresholdForUsersWithDevices) {
      this.thresholdForUsersWithDevices = thresholdForUsersWithDevices;
      return this;
   }
}
