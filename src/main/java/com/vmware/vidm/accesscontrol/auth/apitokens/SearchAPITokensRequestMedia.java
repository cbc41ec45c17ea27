/*
 * JSON body for searching API tokens: a sort key and direction, plus two filter lists bound from
 * the "and" and "or" properties. Unknown properties are ignored during binding, and equals and
 * hashCode cover all four fields with the AbstractMediaType state.
 */
package com.vmware.vidm.accesscontrol.auth.apitokens;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

@Schema(description = "Request media for API Tokens search.")
@JsonIgnoreProperties(ignoreUnknown = true)
public class SearchAPITokensRequestMedia extends AbstractMediaType {
    public static final String MEDIA_TYPE_NAME =
            "application/vnd.vmware.vidm.api-tokens.search.request+json";

    /**
     * Stored as sent; the accepted keys are only listed in the schema on the getter.
     */
    @JsonProperty("sort_by")
    private String sortBy;

    @JsonProperty("sort_order")
    private String sortOrder;

    /**
     * Starts as an empty list, so a body without "and" keeps that empty list, while an explicit
     * JSON null goes through binding and stores null.
     */
    @JsonProperty("and")
    private List<Filter> andFilters = new ArrayList<>();

    /**
     * Has no initializer, so it is null when the body omits "or".
     */
    @JsonProperty("or")
    private List<Filter> orFilters;

    /**
     * These schema annotations describe the API only and do not validate the stored string.
     */
    @Schema(description = "Sort by token display name by default",
            allowableValues = {
                    "created_date",
                    "expiration_date",
                    "last_access_time",
                    "access_token_ttl",
                    "token_display_name",
                    "token_sub_type",
                    "token_status"
            })
    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    @Schema(description = "asc order by default", allowableValues = {"asc", "desc"})
    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(String sortOrder) {
        this.sortOrder = sortOrder;
    }

    public List<Filter> getAndFilters() {
        return andFilters;
    }

    public void setAndFilters(List<Filter> andFilters) {
        this.andFilters = andFilters;
    }

    public List<Filter> getOrFilters() {
        return orFilters;
    }

    public void setOrFilters(List<Filter> orFilters) {
        this.orFilters = orFilters;
    }

    /**
     * andFilters defaults to empty, so a request whose andFilters was set to null is not equal to
     * one that omitted "and": Objects.equals(empty list, null) is false.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        SearchAPITokensRequestMedia that = (SearchAPITokensRequestMedia) o;
        return Objects.equals(sortBy, that.sortBy)
                && Objects.equals(sortOrder, that.sortOrder)
                && Objects.equals(andFilters, that.andFilters)
                && Objects.equals(orFilters, that.orFilters)
                ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sortBy, sortOrder, andFilters, orFilters);
    }
}
