/*
 * Holds one page of SCIM list results with the paging fields of the list response message. There
 * are three public constructors: one decodes a property map, one takes explicit paging values, and
 * one treats a whole collection as a single page. Each first runs the private constructor, which
 * sets the schema URN. Iteration walks the held resource list, and equality covers the paging
 * fields, the resources and the base resource fields.
 */
package com.vmware.vidm.usergroup.scim2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.unboundid.scim2.common.BaseScimResource;
import com.unboundid.scim2.common.annotations.Attribute;
import com.unboundid.scim2.common.annotations.Schema;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * SCIM 2 list response (RFC 7644, section 3.4.2) that the typed user and group list responses
 * extend; the SDK's own list response is final. Serialized with the properties totalResults,
 * Resources, startIndex and itemsPerPage.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Schema(id = ListResponse.SCHEMA_URN, name = "List Response", description = "SCIM 2.0 List Response")
@JsonPropertyOrder({"schemas", "totalResults", "itemsPerPage", "startIndex", "Resources"})
public class ListResponse<T> extends BaseScimResource implements Iterable<T> {

    public static final String SCHEMA_URN = "urn:ietf:params:scim:api:messages:2.0:ListResponse";

    @Attribute(description = "The total number of results returned by the list or query operation",
            isRequired = true)
    @JsonProperty(value = "totalResults", required = true)
    private int totalResults;

    @Attribute(description = "The number of resources returned in a list response page")
    @JsonProperty("itemsPerPage")
    private Integer itemsPerPage;

    @Attribute(description = "The 1-based index of the first result in the current set of list results")
    @JsonProperty("startIndex")
    private Integer startIndex;

    @Attribute(description = "A multi-valued list of complex objects containing the requested resources")
    @JsonProperty("Resources")
    private List<T> resources;

    /**
     * Builds the response from a property map keyed by the SCIM property names. totalResults is
     * required; a missing Resources entry gives an empty list.
     *
     * @throws IllegalStateException when totalResults is missing
     */
    @SuppressWarnings("unchecked")
    public ListResponse(Map<String, Object> props) {
        // Schemas are set first. A null props map throws NullPointerException on the next line.
        this();
        Object total = props.get("totalResults");
        // instanceof also rejects null, so a missing total and a non-numeric total both throw. Any
        // Number is accepted and narrowed by intValue: 12.9 gives 12, and a Long above
        // Integer.MAX_VALUE wraps.
        if (!(total instanceof Number)) {
            throw new IllegalStateException("Missing required property 'totalResults'");
        }
        this.totalResults = ((Number) total).intValue();
        Object rawResources = props.get("Resources");
        // The cast checks only that the value is a Collection. Element types are not checked, so
        // elements decoded as maps are stored as they are, and a mismatch surfaces only when an
        // element is used as T. Copying keeps the response independent of the map.
        this.resources = rawResources == null ? new ArrayList<>() : new ArrayList<>((Collection<T>) rawResources);
        // toInteger turns an absent or non-numeric value into null, so the optional paging fields
        // stay unset instead of failing.
        this.startIndex = toInteger(props.get("startIndex"));
        this.itemsPerPage = toInteger(props.get("itemsPerPage"));
    }

    public ListResponse(int totalResults, List<T> resources, Integer startIndex, Integer itemsPerPage) {
        this();
        this.totalResults = totalResults;
        // Unlike the other constructors, a non-null list is kept rather than copied, so later
        // changes to the caller's list show in this response.
        this.resources = resources == null ? new ArrayList<>() : resources;
        this.startIndex = startIndex;
        this.itemsPerPage = itemsPerPage;
    }

    /**
     * A single page holding every given resource: totalResults and itemsPerPage are its size.
     */
    public ListResponse(Collection<T> resources) {
        this();
        this.resources = resources == null ? new ArrayList<>() : new ArrayList<>(resources);
        this.totalResults = this.resources.size();
        // startIndex stays null. For example, three resources give totalResults 3 and itemsPerPage
        // 3.
        this.itemsPerPage = this.resources.size();
    }

    private ListResponse() {
        setSchemaUrns(Collections.singleton(SCHEMA_URN));
    }

    public int getTotalResults() {
        return totalResults;
    }

    public List<T> getResources() {
        return resources;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public Integer getItemsPerPage() {
        return itemsPerPage;
    }

    @Override
    public Iterator<T> iterator() {
        return resources.iterator();
    }

    private static Integer toInteger(Object value) {
        return value instanceof Number ? ((Number) value).intValue() : null;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass check means a subclass instance never equals a plain ListResponse, even
        // with the same content. super.equals compares the fields held by BaseScimResource.
        if (o == null || getClass() != o.getClass() || !super.equals(o)) {
            return false;
        }
        ListResponse<?> that = (ListResponse<?>) o;
        return totalResults == that.totalResults
                && Objects.equals(itemsPerPage, that.itemsPerPage)
                && Objects.equals(startIndex, that.startIndex)
                && Objects.equals(resources, that.resources);
    }

    @Override
    public int hashCode() {
        // super.hashCode is included because equals also requires the base fields to match, so
        // equal responses hash alike.
        return Objects.hash(super.hashCode(), totalResults, itemsPerPage, startIndex, resources);
    }
}
