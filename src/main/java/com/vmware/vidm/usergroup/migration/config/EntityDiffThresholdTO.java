/*
 * Holds three percentages that set how many differing or missing entities are allowed for one
 * entity type, with fluent with-methods that set a value and return this. Jackson ignores unknown
 * JSON properties, and NON_NULL applies to these fields. Each getter carries the Percentage
 * constraint, which is defined outside this code. All three fields are primitive doubles, so an
 * absent JSON value becomes 0.0 rather than null.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.constraints.NotNull;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "DiffThreshold",  description = "Thresholds applicable for single entity")
public class EntityDiffThresholdTO {

   private double criticalAttributeDiffPercent;

   private double nonCriticalAttributeDiffPercent;

   private double missingCountPercent;

   /**
    * The example 0.02 here and 100 on the next getter are only sample values; the code does not
    * say which scale Percentage expects.
    */
   @Schema(description = "Percentage of entities allowed to have critical attribute differences", example = "0.02")
   @Percentage
   @NotNull(message = "migration.threshold.config.percentage.required")
   public double getCriticalAttributeDiffPercent() {
      return criticalAttributeDiffPercent;
   }

   public void setCriticalAttributeDiffPercent(double criticalAttributeDiffPercent) {
      this.criticalAttributeDiffPercent = criticalAttributeDiffPercent;
   }

   @Schema(description = "Percentage of entities allowed to have non-critical attribute differences", example = "100")
   @Percentage
   public double getNonCriticalAttributeDiffPercent() {
      return nonCriticalAttributeDiffPercent;
   }

   public void setNonCriticalAttributeDiffPercent(double nonCriticalAttributeDiffPercent) {
      this.nonCriticalAttributeDiffPercent = nonCriticalAttributeDiffPercent;
   }

   @Schema(description = "Percentage of entities missing allowed", example = "10")
   @Percentage
   public double getMissingCountPercent() {
      return missingCountPercent;
   }

   public void setMissingCountPercent(double missingCountPercent) {
      this.missingCountPercent = missingCountPercent;
   }

   /**
    * Each with-method writes the same field as its setter, so chained and plain calls give the
    * same state.
    */
   public EntityDiffThresholdTO withCriticalAttributeDiffPercent(double criticalAttributeDiffPercent) {
      this.criticalAttributeDiffPercent = criticalAttributeDiffPercent;
      return this;
   }

   public EntityDiffThresholdTO withNonCriticalAttributeDiffPercent(double nonCriticalAttributeDiffPercent) {
      this.nonCriticalAttributeDiffPercent = nonCriticalAttributeDiffPercent;
      return this;
   }

   public EntityDiffThresholdTO withMissingCountPercent(double missingCountPercent) {
      this.missingCountPercent = missingCountPercent;
      return this;
   }
}
