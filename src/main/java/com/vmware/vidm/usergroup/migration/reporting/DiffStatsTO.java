/*
 * Holds the result for one diff category: a count of entities and a flag saying whether that count
 * breaches a threshold. Jackson reads and writes it as JSON.
 */
package com.vmware.vidm.usergroup.migration.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "DiffStats", description = "Stores the diff statistic for a single diff type")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DiffStatsTO {
   /**
    * Both fields are primitives that default to 0 and false, so the NON_NULL rule never drops them
    * from the JSON.
    */
   private int count;
   private boolean breachesThreshold;

   @Schema(description = "Does the count breach the threshold")
   public boolean isBreachesThreshold() {
      return breachesThreshold;
   }

   public void setBreachesThreshold(final boolean breachesThreshold) {
      this.breachesThreshold = breachesThreshold;
   }

   /**
    * Changes this instance and returns it, so calls can be chained.
    */
   public DiffStatsTO withBreachesThreshold(final boolean breachesThreshold) {
      this.breachesThreshold = breachesThreshold;
      return this;
   }

   @Schema(description = "Number of entities")
   public int getCount() {
      return count;
   }

   public void setCount(final int count) {
      this.count = count;
   }

   public DiffStatsTO withCount(final int count) {
      this.count = count;
      return this;
   }

}
