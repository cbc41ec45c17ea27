/*
 * Request body for a role search, carrying an optional sort field, a sort order and a nested
 * FilterGroup. Validation checks the sort order pattern. Through @Valid on getFilters, it also
 * checks each condition in the AND and OR lists. sortBy has no constraint. equals and hashCode
 * cover the three fields plus what the parent compares.
 */
package com.vmware.vidm.accesscontrol.role;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Pattern;

import java.util.Objects;

@Schema(description = "Request object for searching roles based on filters and sorting criteria")
public class RoleSearchMedia extends AbstractMediaType {

    public static final String MEDIA_TYPE_NAME =
        "application/vnd.vmware.horizon.manager.accesscontrol.roles.search+json";

    /**
     * These lower-case constants feed the schema's allowable values, but the validation pattern on
     * sortOrder accepts any letter case.
     */
    public static final String ASC = "asc";
    public static final String DESC = "desc";

    /**
     * The field name by which the result will be sorted.
     * Example: "client_id"
     */
    @JsonProperty("sort_by")
    private String sortBy;

    /**
     * The order in which the results are sorted.
     * Examples: "asc" or "desc"
     */
    @JsonProperty("sort_order")
    @Schema(allowableValues = {ASC, DESC})
    @Pattern(regexp = "^(?i)(ASC|DESC)$", message = "role.sort.order.validation")
    private String sortOrder;

    /**
     * Filter groups for AND, OR logic.
     * Defines the nested filter structure to apply conditions on roles.
     */
    private FilterGroup filters;

    @Schema(description = "Field name by which the result will be sorted, e.g., 'client_id'")
    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(final String sortBy) {
        this.sortBy = sortBy;
    }

    /**
     * Returns the raw string. The (?i) pattern lets "DESC" and "Desc" through as well as "desc",
     * and null passes too, so a case-sensitive comparison with DESC would miss "DESC".
     */
    @Schema(description = "Order in which results will be sorted: 'asc' or 'desc'")
    public String getSortOrder() {
        return sortOrder;
    }

    public void setSortOrder(final String sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * A null filters object is not cascaded. Otherwise the group and each of its conditions are
     * validated.
     */
    @Schema(description = "Group of filters which will be applied for filtering the roles")
    @Valid
    public FilterGroup getFilters() {
        return filters;
    }

    public void setFilters(final FilterGroup filters) {
        this.filters = filters;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        if (!super.equals(o)) {
            return false;
        }
        final RoleSearchMedia that = (RoleSearchMedia) o;
        return Objects.equals(sortBy, that.sortBy) && Objects.equals(sortOrder, that.sortOrder) && Objects.equals(
            filters, that.filters);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), sortBy, sortOrder, filters);
    }
}
