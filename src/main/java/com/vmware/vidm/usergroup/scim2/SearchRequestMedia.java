/*
 * Documents the body of a SCIM 2 search request. Attribute inclusion and exclusion sets shape what
 * each result returns, a filter string selects resources, sortBy and sortOrder set the ordering,
 * and startIndex with count picks the page.
 */
package com.vmware.vidm.usergroup.scim2;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Set;

/**
 * Represents a SCIM 2 Search Request
 */
@Schema(name = "SearchRequestMedia", description = "Represents a SCIM 2 search request")
public interface SearchRequestMedia extends BaseScimMedia {

    /**
     * Replaces the default attribute set, whereas excludedAttributes subtracts from it.
     */
    @Schema(description = "A multi-valued list of strings indicating the names of resource attributes to return in the response "
            + "overriding the set of attributes that would be returned by " + "default")
    Set<String> getAttributes();

    @Schema(description = "A multi-valued list of strings indicating the names of resource attributes to be removed from "
            + "the default set of attributes to " + "return")
    Set<String> getExcludedAttributes();

    @Schema(description = "The filter string used to request a subset of resources")
    String getFilter();

    @Schema(description = "A string indicating the attribute whose value shall be used to order the returned responses")
    String getSortBy();

    @Schema(description = "A string indicating the order in which the sortBy parameter is applied",
            allowableValues = {"ascending", "descending"}, example = "descending")
    String getSortOrder();

    /**
     * The index is 1-based, so startIndex 1 with count 100 asks for results 1 to 100, and
     * startIndex 101 asks for the next page.
     */
    @Schema(description = "An integer indicating the 1-based index of the first query result", example = "1")
    Integer getStartIndex();

    @Schema(description = "An integer indicating the desired maximum number of query results per page", example = "100")
    Integer getCount();
}
