/*
 * Records, for each attribute joined into a query, its definition, the alias of its
 * attribute-table join and whether that join serves filtering, sorting or both. The query builder
 * reads these flags to choose which joins each query gets.
 */
package com.vmware.vidm.usergroup.scim2;

import com.vmware.vidm.usergroup.model.business.AttributeDefinition;

/**
 * Storing db related info during query filter parsing. Which table to join for certain attribute.
 * Or it is for sorting or filtering.
 */
public class AttributeInfo {
    private AttributeDefinition attributeDefinition;
    private String tableAlias;
    /**
     * Only joins with this flag set appear in the count query.
     */
    private boolean forFilter;
    private boolean forSort;
    /**
     * Null until processSortBy stores the chosen column; addProjectionForOrderBy reads it for
     * infos with forSort set.
     */
    private String sortColumn;

    public static AttributeInfo filterAttributeInfo(final AttributeDefinition attributeDefinition,
                                                    final String tableAlias) {
        // Each factory sets exactly one flag; setForSort can later make a filter info serve
        // sorting too.
        return new AttributeInfo(attributeDefinition, tableAlias, true, false);
    }

    public static AttributeInfo sortAttributeInfo(final AttributeDefinition attributeDefinition,
                                                  final String tableAlias) {
        return new AttributeInfo(attributeDefinition, tableAlias, false, true);
    }

    private AttributeInfo(final AttributeDefinition attributeDefinition,
                          final String tableAlias,
                          final boolean forFilter,
                          final boolean forSort) {
        this.attributeDefinition = attributeDefinition;
        this.tableAlias = tableAlias;
        this.forFilter = forFilter;
        this.forSort = forSort;
    }

    public AttributeDefinition getAttributeDefinition() {
        return attributeDefinition;
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public boolean isForFilter() {
        return forFilter;
    }

    public boolean isForSort() {
        return forSort;
    }

    public void setForSort(final boolean forSort) {
        this.forSort = forSort;
    }

    public String getSortColumn() {
        return sortColumn;
    }

    public void setSortColumn(final String sortColumn) {
        this.sortColumn = sortColumn;
    }
}
