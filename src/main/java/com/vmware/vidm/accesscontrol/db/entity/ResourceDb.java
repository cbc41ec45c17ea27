package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.Resource;

import java.util.Objects;
import java.util.Set;

/**
 * Stored form of one resource entry (type and values) of a resource group, kept in its JSON
 * resources column (see ResourceConverter).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceDb implements Resource {

  private static final long serialVersionUID = 1L;

  private String type;
  private Set<String> values;

  public ResourceDb() {
  }

  @Override
  public String getType() {
    return type;
  }

  @Override
  public void setType(String type) {
    this.type = type;
  }

  @Override
  public Set<String> getValues() {
    return values;
  }

  @Override
  public void setValues(Set<String> values) {
    this.values = values;
  }

  /**
   * Equality uses type and values, so a set of resources holds each pair once.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ResourceDb that = (ResourceDb) o;
    return Objects.equals(type, that.type) && Objects.equals(values, that.values);
  }

  @Override
  public int hashCode() {
    return Objects.hash(type, values);
  }

}
