/*
 * Request body for generating a migration report against a target system, carrying the system name
 * and an optional run configuration. Constraints sit on the getters, so validation reads the
 * properties through them. The name must be non-null and pass the EnumConstraint check against
 * TargetSystemName. @Valid cascades into the configuration's own key and attribute checks when a
 * configuration is present.
 */
package com.vmware.vidm.usergroup.migration;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.usergroup.TargetSystemName;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.NotNull;

@Schema(name = "CreateMigrationReportMedia", description = "Generate a new migration report")
@JsonIgnoreProperties(ignoreUnknown = true)
public class CreateMigrationReportMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.migration.create.report+json";

    private String targetSystemName;
    private ReportRunConfigTO reportRunConfig;

    @Schema(description = "The name of the target system to generate a report", example = "UEM",
            allowableValues = {"UEM", "Access"})
    @EnumConstraint(enumClass = TargetSystemName.class,
            message = "target.system.name.invalid")
    @NotNull(message = "target.system.name.required")
    public String getTargetSystemName() {
        return targetSystemName;
    }

    public void setTargetSystemName(String targetSystemName) {
        this.targetSystemName = targetSystemName;
    }

    @Valid
    @Schema(description = "Configuration to use for running the report")
    public ReportRunConfigTO getReportRunConfig() {
        return reportRunConfig;
    }

    public void setReportRunConfig(ReportRunConfigTO reportRunConfig) {
        this.reportRunConfig = reportRunConfig;
    }

    /**
     * Both with-methods assign the field directly and return this for chaining.
     */
    public CreateMigrationReportMedia withTargetSystemName(final String targetSystemName) {
        this.targetSystemName = targetSystemName;
        return this;
    }

    public CreateMigrationReportMedia withReportRunConfig(final ReportRunConfigTO reportRunConfig) {
        this.reportRunConfig = reportRunConfig;
        return this;
    }

}
