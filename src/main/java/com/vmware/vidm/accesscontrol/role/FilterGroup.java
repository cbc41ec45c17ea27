/*
 * Bundles two lists of filter conditions, one labelled AND and one OR, as the filters object of a
 * role search. Either list may be null. When a list is present, @Valid on its getter makes the
 * validator check each condition's key and operator.
 */
package com.vmware.vidm.accesscontrol.role;

import io.swagger.v3.oas.annotations.media.Schema;

import jakarta.validation.Valid;

import java.util.List;
import java.util.Objects;

@Schema(description = "Defines groups of filters that apply AND and OR logical operations")
public class FilterGroup {

    /**
     * A list of filters that must all match (logical AND).
     */
    private List<FilterCondition> and;

    /**
     * A list of filters where at least one must match (logical OR).
     */
    private List<FilterCondition> or;

    @Schema(description = "Filters that must all match (logical AND)")
    @Valid
    public List<FilterCondition> getAnd() {
        return and;
    }

    public void setAnd(final List<FilterCondition> and) {
        this.and = and;
    }

    @Schema(description = "Filters where at least one must match (logical OR)")
    @Valid
    public List<FilterCondition> getOr() {
        return or;
    }

    public void setOr(final List<FilterCondition> or) {
        this.or = or;
    }

    /**
     * Order-sensitive: the same conditions listed in a different order make two groups unequal.
     */
    @Override
    public boolean equals(final Object o) {
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final FilterGroup that = (FilterGroup) o;
        return Objects.equals(and, that.and) && Objects.equals(or, that.or);
    }

    @Override
    public int hashCode() {
        return Objects.hash(and, or);
    }
}
