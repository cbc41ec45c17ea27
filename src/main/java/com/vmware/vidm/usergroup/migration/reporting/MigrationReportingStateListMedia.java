/*
 * Listing wrapper whose entries are MigrationReportingStateMedia items; unknown JSON properties
 * are ignored on read.
 */
package com.vmware.vidm.usergroup.migration.reporting;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractListingMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description="A list of MigrationReportingStateMedia entries")
@JsonIgnoreProperties(ignoreUnknown = true)
public class MigrationReportingStateListMedia extends AbstractListingMedia<MigrationReportingStateMedia> {
   /**
    * Vendor JSON media type string that identifies this list representation.
    */
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.migration.reporting.state.list+json";

}
