/*
 * Spring bean for the report mapper: it copies the target system name and hands the run
 * configuration to the inherited toReportRunConfig, returning null only for a null request.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.migration.CreateMigrationReportMedia;
import com.vmware.vidm.usergroup.model.migration.reporting.CreateMigrationReport;

import org.springframework.stereotype.Component;

@Component
public class CreateMigrationReportMapperImpl extends CreateMigrationReportMapper {

    @Override
    public CreateMigrationReport toCreateMigrationReport(CreateMigrationReportMedia mediaObj) {
        if ( mediaObj == null ) {
            return null;
        }

        CreateMigrationReport createMigrationReport = new CreateMigrationReport();

        createMigrationReport.setTargetSystemName( mediaObj.getTargetSystemName() );
        // Called even when the request has no run configuration, so every built report gets a
        // non-null config with an empty ignore map.
        createMigrationReport.setReportRunConfig( toReportRunConfig( mediaObj.getReportRunConfig() ) );

        return createMigrationReport;
    }
}
