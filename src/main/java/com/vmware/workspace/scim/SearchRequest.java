package com.vmware.workspace.scim;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of a SCIM user search (POST .../Users/.search): SCIM filter, comma-separated attributes to
 * return, paging (startIndex, count) and the comma-separated schema extensions whose attributes are
 * wanted as well. Unset values are left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SearchRequest {

    private String filter;
    private String attributes;
    private Integer startIndex;
    private Integer count;
    private String customSchemaExtensionTypes;

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public Integer getCount() {
        return count;
    }

    public void setCount(Integer count) {
        this.count = count;
    }

    public String getCustomSchemaExtensionTypes() {
        return customSchemaExtensionTypes;
    }

    public void setCustomSchemaExtensionTypes(String customSchemaExtensionTypes) {
        this.customSchemaExtensionTypes = customSchemaExtensionTypes;
    }
}
