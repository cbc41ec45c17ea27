/*
 * Bundles every parameter of one directory search. The constructor fixes the target DN, filter,
 * scope, attributes to fetch and directory configuration. Sorting, paging limits and the cap on
 * attribute values have defaults that the fluent with-methods override. Those methods change the
 * instance they are called on and return it, so everyone holding that request sees each change.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.google.common.collect.Lists;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.constants.DirectoryQueryConstants;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * Class containing all the parameters needed to query a directory.
 */
public class LdapQueryRequest {

    private String targetDN;
    /**
     * The keys are the attributes to return. Each Boolean is a pagination option for its attribute
     * and is read only through getRequiredAttributesWithPaginationOption.
     */
    private Map<String, Boolean> requiredAttributesWithPaginationOption;
    private String searchFilter;
    private int searchScope;
    /**
     * pageSize and maxNumberOfAttributeSize default to DirectoryQueryConstants values.
     * maxRecordsSize defaults to the largest int.
     */
    private int pageSize = DirectoryQueryConstants.DEFAULT_DIRECTORY_FETCH_PAGE_SIZE;
    private int maxRecordsSize = Integer.MAX_VALUE;
    private int maxNumberOfAttributeSize = DirectoryQueryConstants.DEFAULT_DIRECTORY_MAX_ATTRIBUTE_PAGE_SIZE;
    /**
     * Both sort fields stay null unless withSortOptions is called.
     */
    private String sortKey;
    private SortDirection sortDirection;

    private DirectoryConfiguration directoryConfiguration;

    public LdapQueryRequest(@NonNull String targetDN,
                            @NonNull Map<String, Boolean> requiredAttributesWithPaginationOption,
                            @NonNull String searchFilter,
                            int searchScope,
                            @NonNull DirectoryConfiguration directoryConfiguration) {
        this.targetDN = targetDN;
        this.requiredAttributesWithPaginationOption = requiredAttributesWithPaginationOption;
        this.searchFilter = searchFilter;
        this.searchScope = searchScope;
        this.directoryConfiguration = directoryConfiguration;
    }

    public LdapQueryRequest withSortOptions(String sortKey, SortDirection sortDirection) {
        this.sortKey = sortKey;
        this.sortDirection = sortDirection;
        return this;
    }

    /**
     * Sets the page size and the record cap together. Neither value is range-checked, so zero or
     * negative values are stored as given.
     */
    public LdapQueryRequest withCustomPaging(int pageSize, int maxRecordsSize) {
        this.pageSize = pageSize;
        this.maxRecordsSize = maxRecordsSize;
        return this;
    }

    public LdapQueryRequest withCustomMaxAttributeSize(int maxAttributeSize) {
        this.maxNumberOfAttributeSize = maxAttributeSize;
        return this;
    }

    public String getTargetDN() {
        return this.targetDN;
    }

    public List<String> getRequiredAttributes() {
        // Builds a new list from the key set on each call, so changing the list leaves the request
        // unchanged. The order follows the map's iteration order.
        return Lists.newArrayList(this.requiredAttributesWithPaginationOption.keySet());
    }

    public String getSearchFilter() {
        return this.searchFilter;
    }

    public int getSearchScope() {
        return this.searchScope;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getMaxRecordsSize() {
        return this.maxRecordsSize;
    }

    public int getMaxNumberOfAttributeSize() {
        return maxNumberOfAttributeSize;
    }

    public String getSortKey() {
        return this.sortKey;
    }

    public SortDirection getSortDirection() {
        return this.sortDirection;
    }

    public DirectoryConfiguration getDirectoryConfiguration() {
        return directoryConfiguration;
    }

    public Map<String, Boolean> getRequiredAttributesWithPaginationOption() {
        return requiredAttributesWithPaginationOption;
    }

    @Override
    public String toString() {
        // The directory configuration is not included in the string.
        return new ToStringBuilder(this)
                .append("targetDN", targetDN)
                .append("requiredAttributesWithPaginationOption", requiredAttributesWithPaginationOption)
                .append("searchFilter", searchFilter)
                .append("searchScope", searchScope)
                .append("pageSize", pageSize)
                .append("maxRecordsSize", maxRecordsSize)
                .append("maxNumberOfAttributeSize", maxNumberOfAttributeSize)
                .append("sortKey", sortKey)
                .append("sortDirection", sortDirection)
                .toString();
    }

    public enum SortDirection {
        ASC, DESC
    }
}
