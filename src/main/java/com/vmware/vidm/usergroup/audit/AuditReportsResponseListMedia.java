/*
 * Returns one page of audit report results by binding the shared paginated base to
 * AuditReportsResponseMedia. The class adds only its media type string.
 */
package com.vmware.vidm.usergroup.audit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(description = "Represents a List of AuditReportsResponse")
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuditReportsResponseListMedia extends AbstractPaginatedMedia<AuditReportsResponseMedia> {
    /**
     * The two literals are joined at compile time into a single constant ending in
     * response.list+json.
     */
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.audit.reports.response"
            + ".list+json";
}
