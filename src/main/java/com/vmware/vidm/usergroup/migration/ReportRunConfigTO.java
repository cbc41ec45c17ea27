/*
 * Report setting that maps an entity kind to the attribute names to leave out. Type-use
 * constraints on the getter's return type check each key against ReportRunConfigType and each
 * attribute name with the single-line text check (max 128). The map itself may be null, and
 * NON_NULL then drops it when written.
 */
package com.vmware.vidm.usergroup.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.SafeSingleLineTextConstraint;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.annotation.Nullable;

import java.util.Map;
import java.util.Set;

/**
 * Transfer object that contains information to be used while running a report.
 *
 * <p>
 * Example JSON:
 * <p>
 * {@code
 *  {
 *      "attributesToIgnore":
 *          {
 *              "USER": ["manager", "company", "created"],
 *              "GROUP": []
 *          }
 *  }
 * }
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@Schema(name = "ReportRunConfig", description = "Configuration to use for running the report")
public class ReportRunConfigTO {

    /**
     * String keys are checked against USER and GROUP only during validation; no constraint forbids
     * an empty set, as in the GROUP example.
     */
    private Map<String, Set<String>> attributesToIgnore;

    @Schema(description = "Attributes to ignore for running the migration report. If none provided, "
            + "default attributes to ignore would be used.")
    @Nullable
    public Map<@EnumConstraint(enumClass = ReportRunConfigType.class,
            message = "migration.reports.invalid.config.entity") String,
            Set<@SafeSingleLineTextConstraint(max = 128,
                    message = "migration.reports.invalid.attribute") String>>
            getAttributesToIgnore() {
        return attributesToIgnore;
    }

    public void setAttributesToIgnore(Map<String, Set<String>> attributesToIgnore) {
        this.attributesToIgnore = attributesToIgnore;
    }

    /**
     * Supplies the allowed map keys through its constant names, USER and GROUP.
     */
    public static enum ReportRunConfigType {
        USER,
        GROUP
    }

}
