/*
 * Declares conversions from migration reporting summaries to their media and transfer forms, and
 * from media back to summaries, for MapStruct to implement. One hand-written method wraps the
 * converted list in a list media object.
 */
package com.vmware.vidm.usergroup.mapper.mapstruct;

import com.vmware.vidm.usergroup.migration.reporting.EntityCountSummaryTO;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateListMedia;
import com.vmware.vidm.usergroup.migration.reporting.MigrationReportingStateMedia;
import com.vmware.vidm.usergroup.model.migration.diff.EntityCountSummary;
import com.vmware.vidm.usergroup.model.migration.reporting.state.MigrationReportingSummary;

import java.util.List;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;
import org.mapstruct.Mappings;
import org.mapstruct.ReportingPolicy;

/**
 * The IGNORE policy lets target properties that have no matching source build without a warning;
 * those properties are left unset.
 */
@Mapper(unmappedTargetPolicy = ReportingPolicy.IGNORE)
public abstract class MigrationReportingStateMapper {

    /**
     * The self URI and links are left empty here, so whoever returns the media must fill them in.
     */
    @Mappings({
            @Mapping(target = "selfUri", ignore = true),
            @Mapping(target = "links", ignore = true)
    })
    public abstract MigrationReportingStateMedia toMigrationReportingStateMedia(MigrationReportingSummary migrationReportingSummary);

    public abstract MigrationReportingSummary fromMigrationReportingStateMedia(MigrationReportingStateMedia migrationReportingStateMedia);

    public abstract List<MigrationReportingStateMedia> toMigrationReportingStateMedias(List<MigrationReportingSummary> migrationReportingSummaries);

    /**
     * The count fields have different names on each side, so each is mapped explicitly; for
     * example, usersCount fills users.
     */
    @Mappings({
            @Mapping(source = "usersCount", target = "users"),
            @Mapping(source = "groupsCount", target = "groups"),
            @Mapping(source = "membershipsCount", target = "memberships")
    })
    public abstract EntityCountSummaryTO toEntityCountSummaryTo(EntityCountSummary entityCountSummary);

    /**
     * The list is converted element by element, then placed as the items of a new list media
     * object. The cast narrows what withItems returns to this method's declared type.
     */
    public MigrationReportingStateListMedia toMigrationReportingStateListMedia(List<MigrationReportingSummary> migrationReportingSummaries) {
        return (MigrationReportingStateListMedia) new MigrationReportingStateListMedia()
                .withItems(toMigrationReportingStateMedias(migrationReportingSummaries));
    }
}
