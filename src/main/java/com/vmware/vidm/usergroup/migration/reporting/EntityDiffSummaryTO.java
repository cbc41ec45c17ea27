/*
 * Gathers the diff result for one entity type: three DiffStatsTO counters for new, missing and
 * differing entities, per-attribute diff details keyed by attribute name, the attribute names left
 * out of diff counting, and a report link. Every field is a reference that stays null until set,
 * and NON_NULL then omits it from the JSON output. For example, a summary on which only
 * withNewEntities was called writes just newEntities.
 */
package com.vmware.vidm.usergroup.migration.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.usergroup.migration.DiffInfoTO;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Set;

@Schema(name = "EntityDiffSummary", description = "Stores the diff summary for a single entity type (User/Group/Membership)")
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class EntityDiffSummaryTO {
   private DiffStatsTO newEntities;
   private DiffStatsTO missingEntities;
   private DiffStatsTO diffEntities;
   /**
    * Keys are attribute names. This map and the set below are stored as the given references, so
    * later changes the caller makes through its own reference show up when the object is
    * serialized.
    */
   private Map<String, DiffInfoTO> attributeDiffs;
   private Set<String> ignoredAttributes;
   private String reportDownloadLink;


   @Schema(description = "Entities of entities that are present in the source system, but are missing from the target system")
   public DiffStatsTO getNewEntities() {
      return newEntities;
   }

   public void setNewEntities(final DiffStatsTO newEntities) {
      this.newEntities = newEntities;
   }

   /**
    * Like every with-method here, this assigns the field on this instance and returns it, so a
    * whole summary can be built in one chained expression.
    */
   public EntityDiffSummaryTO withNewEntities(final DiffStatsTO newEntities) {
      this.newEntities = newEntities;
      return this;
   }

   @Schema(description = "Entities of entities that are present in both the source and target systems, but have at least one attribute that does not match")
   public DiffStatsTO getDiffEntities() {
      return diffEntities;
   }

   public void setDiffEntities(final DiffStatsTO diffEntities) {
      this.diffEntities = diffEntities;
   }

   public EntityDiffSummaryTO withDiffEntities(final DiffStatsTO diffEntities) {
      this.diffEntities = diffEntities;
      return this;
   }

   @Schema(description = "Entities of entities that are present in the target system, but are missing from the source system")
   public DiffStatsTO getMissingEntities() {
      return missingEntities;
   }

   public void setMissingEntities(final DiffStatsTO missingEntities) {
      this.missingEntities = missingEntities;
   }

   public EntityDiffSummaryTO withMissingEntities(final DiffStatsTO missingEntities) {
      this.missingEntities = missingEntities;
      return this;
   }

   /**
    * Only stores the names. No filtering of diffs against this set happens in this class, so
    * whoever fills diffEntities must apply it.
    */
   @Schema(description = "A list of attributes, which if different, would not lead to their parent entities to be counted as diffs")
   public Set<String> getIgnoredAttributes() {
      return ignoredAttributes;
   }

   public void setIgnoredAttributes(final Set<String> ignoredAttributes) {
      this.ignoredAttributes = ignoredAttributes;
   }

   public EntityDiffSummaryTO withIgnoredAttributes(final Set<String> ignoredAttributes) {
      this.ignoredAttributes = ignoredAttributes;
      return this;
   }

   @Schema(description = "A map of attributes names to a summary of their diff")
   public Map<String, DiffInfoTO> getAttributeDiffs() {
      return attributeDiffs;
   }

   public void setAttributeDiffs(final Map<String, DiffInfoTO> attributeDiffs) {
      this.attributeDiffs = attributeDiffs;
   }

   public EntityDiffSummaryTO withAttributeDiffs(final Map<String, DiffInfoTO> attributeDiffs) {
      this.attributeDiffs = attributeDiffs;
      return this;
   }

   /**
    * Stored as a plain string, with no check on its format.
    */
   @Schema(description = "A link to download the diff summary for this entity")
   public String getReportDownloadLink() {
      return reportDownloadLink;
   }

   public void setReportDownloadLink(final String reportDownloadLink) {
      this.reportDownloadLink = reportDownloadLink;
   }

   public EntityDiffSummaryTO withReportDownloadLink(final String reportDownloadLink) {
      this.reportDownloadLink = reportDownloadLink;
      return this;
   }

}
