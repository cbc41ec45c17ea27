/*
 * Maps each target system name to its diff settings. In JSON the target names appear as top-level
 * keys rather than under a wrapper field.
 */
package com.vmware.vidm.usergroup.model.migration.config;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

public class MigrationReportConfigMap {
    private Map<String, MigrationDiffConfig> configurationByTarget;

    /**
     * Each map entry is written out as a property of this object, keyed by target name. The getter
     * returns null until something is added or set.
     */
    @JsonAnyGetter
    public Map<String, MigrationDiffConfig> getConfigurationByTarget() {
        return configurationByTarget;
    }

    public void setConfigurationByTarget(Map<String, MigrationDiffConfig> configurationByTarget) {
        this.configurationByTarget = configurationByTarget;
    }

    /**
     * Jackson calls this once per unrecognised property with its name and value. The map is
     * created on the first call, and a repeated name overwrites the earlier entry.
     */
    @JsonAnySetter
    public MigrationReportConfigMap addConfigurationForTarget(String targetSystemName,
            MigrationDiffConfig configuration) {
        if (configurationByTarget == null) {
            configurationByTarget = new HashMap<>();
        }
        configurationByTarget.put(targetSystemName, configuration);
        return this;
    }
}
