/*
 * Declares the mapping from a migration report creation request to its business object. The field
 * copies are left to the implementing subclass, and the report run configuration is converted by
 * hand here. Unmapped target properties are ignored instead of reported.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.google.common.collect.Maps;
import com.vmware.vidm.usergroup.migration.CreateMigrationReportMedia;
import com.vmware.vidm.usergroup.migration.ReportRunConfigTO;
import com.vmware.vidm.usergroup.model.business.MigrationReportingEntityType;
import com.vmware.vidm.usergroup.model.migration.reporting.CreateMigrationReport;
import com.vmware.vidm.usergroup.model.migration.reporting.ReportRunConfig;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.mapstruct.Mapper;
import org.mapstruct.ReportingPolicy;
import org.springframework.validation.annotation.Validated;

/**
 * Mapper used to convert from <code>CreateMigrationReportMedia</code> to <code>CreateMigrationReport</code> business object.
 */
@Validated
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public abstract class CreateMigrationReportMapper {

    public abstract CreateMigrationReport toCreateMigrationReport(CreateMigrationReportMedia mediaObj);

    /**
     * Turns the string keys of the ignore map into MigrationReportingEntityType constants by
     * upper-casing them, so a key "abc" is looked up as valueOf("ABC"). Two keys differing only in
     * case map to the same constant, and Collectors.toMap then throws IllegalStateException for
     * the duplicate key. A null set as a value also fails inside toMap with NullPointerException.
     */
    ReportRunConfig toReportRunConfig(ReportRunConfigTO reportRunConfigTO){
        Map<MigrationReportingEntityType, Set<String>> attributesToIgnore = Maps.newHashMap();
        if(reportRunConfigTO != null && reportRunConfigTO.getAttributesToIgnore() != null){
            attributesToIgnore = reportRunConfigTO.getAttributesToIgnore().entrySet()
                    .stream()
                    .collect(Collectors.toMap(
                            k -> MigrationReportingEntityType.valueOf(k.getKey().toUpperCase()), //maybe throws IllegalArgumentException
                            Map.Entry::getValue));
        }
        // A null config or a null attribute map still yields a ReportRunConfig, carrying an empty
        // HashMap rather than null.
        return new ReportRunConfig().withAttributesToIgnore(attributesToIgnore);
    }
}
