/*
 * Marker type for reporter bookmarks that are saved as polymorphic JSON.
 */
package com.vmware.vidm.usergroup.model.migration;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.vmware.vidm.usergroup.model.migration.reporting.DiffReportingBookmark;
import com.vmware.vidm.usergroup.model.migration.reporting.NewEntityReporterBookmark;

/**
 * A "type" property in the JSON picks the concrete class on read. A new implementation must be
 * listed here, or Jackson cannot resolve it.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(value = {
        @JsonSubTypes.Type(value = DiffReportingBookmark.class),
        @JsonSubTypes.Type(value = NewEntityReporterBookmark.class)
})
public interface MigrationReporterBookmark {
}
