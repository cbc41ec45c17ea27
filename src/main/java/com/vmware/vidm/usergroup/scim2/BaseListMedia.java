/*
 * Documents the shape of a paged SCIM list response: the total count as a primitive int that
 * cannot be null, the Integer start index and page size, and the page's resources of type T.
 */
package com.vmware.vidm.usergroup.scim2;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

/**
 * Standard SCIM2 list resource
 */
public interface BaseListMedia<T> extends BaseScimMedia {

    @Schema(description = "The total number of results returned by the list or query operation")
    int getTotalResults();

    @Schema(description = "The 1-based index of the first result in the current set of list results")
    Integer getStartIndex();

    @Schema(description = "The number of resources returned in a list  response page")
    Integer getItemsPerPage();

    List<T> getResources();
}
