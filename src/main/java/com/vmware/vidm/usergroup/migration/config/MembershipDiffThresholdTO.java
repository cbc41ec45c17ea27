/*
 * Carries two membership-change percentage limits as a JSON transfer object. They can be filled
 * through bean setters for Jackson binding or through chained with-methods, which change this same
 * instance and return it.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

/**
 * Both percentages are primitive doubles, so an absent JSON property reads as 0.0 and NON_NULL
 * never omits them on output.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "MembershipDiffThreshold", description = "Thresholds applicable for memberships")
public class MembershipDiffThresholdTO {

   /**
    * Stored as a plain number of percent, so the schema example 10 means ten percent of
    * memberships may go missing.
    */
   private double missingCountPercent;
   private double newCountPercent;

   @Schema(description = "Percentage of missing memberships allowed", example = "10")
   @Percentage
   @NotNull(message = "migration.threshold.config.percentage.required")
   public double getMissingCountPercent() {
      return missingCountPercent;
   }

   public void setMissingCountPercent(double missingCountPercent) {
      this.missingCountPercent = missingCountPercent;
   }

   /**
    * Counts memberships added to groups that already exist, not memberships of new groups.
    */
   @Schema(description = "Percentage of new memberships on existing groups allowed", example = "100")
   @Percentage
   public double getNewCountPercent() {
      return newCountPercent;
   }

   public void setNewCountPercent(double newCountPercent) {
      this.newCountPercent = newCountPercent;
   }

   /**
    * Changes this object rather than copying it, so
    * withMissingCountPercent(10).withNewCountPercent(100) sets both fields on one instance.
    */
   public MembershipDiffThresholdTO withMissingCountPercent(double missingCountPercent) {
      this.missingCountPercent = missingCountPercent;
      return this;
   }

   /**
    * Works in place like withMissingCountPercent: the returned reference is the receiver itself.
    */
   public MembershipDiffThresholdTO withNewCountPercent(double newCountPercent) {
      this.newCountPercent = newCountPercent;
      return this;
   }
}
