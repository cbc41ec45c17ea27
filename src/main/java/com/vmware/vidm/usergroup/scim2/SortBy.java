/*
 * Pairs an attribute name with a SortOrder for ordering a query; both values are set once in the
 * constructor and only read afterwards.
 */
package com.vmware.vidm.usergroup.scim2;

import com.unboundid.scim2.common.messages.SortOrder;

import jakarta.annotation.Nonnull;

/**
 * Class encapsulates sort properties for sql expression.
 */
public class SortBy {
    private String attribute;

    private SortOrder sortOrder;

    public SortBy(@Nonnull String attribute, SortOrder sortOrder) {
        this.attribute = attribute;
        this.sortOrder = sortOrder;
    }

    public String getAttribute() {
        return attribute;
    }

    public SortOrder getSortOrder() {
        return sortOrder;
    }

}
