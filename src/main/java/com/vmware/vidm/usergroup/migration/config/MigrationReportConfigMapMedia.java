/*
 * Media type that maps each target system name to its ReportConfigTO. JsonAnyGetter writes the map
 * entries as top-level JSON properties, and JsonAnySetter sends each unmatched top-level property
 * through addConfigurationForTarget. The JSON therefore has target names as keys, not a named map
 * field. Validation checks each key with EnumConstraint against TargetSystemName and descends into
 * each value.
 */
package com.vmware.vidm.usergroup.migration.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.usergroup.TargetSystemName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

@Schema(name = "MigrationReportConfigMapMedia", description = "Migration configuration for thresholds and attributes used in diff reporting")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationReportConfigMapMedia extends AbstractMediaType {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.migration.config+json";

   /**
    * Stays null until a setter or the any-setter supplies entries; getConfiguration treats null
    * the same as an empty map.
    */
   private Map<String, ReportConfigTO> configurationByTarget;

   @Schema(description = "Diff reporting configuration by target system")
   @JsonAnyGetter
   public Map<@EnumConstraint(enumClass = TargetSystemName.class, message = "target.system.name.invalid") String, @Valid ReportConfigTO> getConfigurationByTarget() {
      return configurationByTarget;
   }

   public void setConfigurationByTarget(
         Map<String, ReportConfigTO> configurationByTarget) {
      this.configurationByTarget = configurationByTarget;
   }

   @JsonAnySetter
   public MigrationReportConfigMapMedia addConfigurationForTarget(String targetSystemName, ReportConfigTO reportConfigTO) {
      if (configurationByTarget == null) {
         configurationByTarget = new HashMap<>();
      }
      configurationByTarget.put(targetSystemName, reportConfigTO);
      return this;
   }

   /**
    * Returns empty when there is no map, when the name has no entry, or when the stored value is
    * null, so callers never get a null ReportConfigTO.
    */
   public Optional<ReportConfigTO> getConfiguration(String targetSystemName) {
      if (configurationByTarget == null) {
         return Optional.empty();
      }
      return Optional.ofNullable(configurationByTarget.get(targetSystemName));
   }
}
