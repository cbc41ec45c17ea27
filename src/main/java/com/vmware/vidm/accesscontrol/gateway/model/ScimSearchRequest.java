package com.vmware.vidm.accesscontrol.gateway.model;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Body of a SCIM search (POST .search): filter, the attributes to return, and the page given by a
 * start index and a count.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ScimSearchRequest {

  private String filter;
  private String attributes;
  private int startIndex;
  private int count;

  public String getFilter() {
    return filter;
  }

  public void setFilter(String filter) {
    this.filter = filter;
  }

  public ScimSearchRequest withFilter(String filter) {
    setFilter(filter);
    return this;
  }

  /**
   * Comma-separated attribute names.
   */
  public String getAttributes() {
    return attributes;
  }

  public void setAttributes(String attributes) {
    this.attributes = attributes;
  }

  public ScimSearchRequest withAttributes(String attributes) {
    setAttributes(attributes);
    return this;
  }

  public int getStartIndex() {
    return startIndex;
  }

  public void setStartIndex(int startIndex) {
    this.startIndex = startIndex;
  }

  public ScimSearchRequest withStartIndex(int startIndex) {
    setStartIndex(startIndex);
    return this;
  }

  public int getCount() {
    return count;
  }

  public void setCount(int count) {
    this.count = count;
  }

  public ScimSearchRequest withCount(int count) {
    setCount(count);
    return this;
  }
}
