/*
 * Paged list of directory representations; paging comes from the generic base class, and this
 * class only adds its media type string.
 */
package com.vmware.vidm.usergroup;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.common.media.AbstractPaginatedMedia;

import io.swagger.v3.oas.annotations.media.Schema;

@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(description = "Represents a List of Directories")
public class DirectoryListMedia extends AbstractPaginatedMedia<DirectoryMedia> {
    public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.usergroup.directory.list+json";
}
