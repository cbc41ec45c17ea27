/*
 * Key and value type implementing ClientMetadata. Jackson binds it through the no-argument
 * constructor and setters and drops any unknown JSON fields.
 */
package com.vmware.vidm.accesscontrol.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Objects;

/**
 * Client metadata key/value pair, business object.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientMetadataBo implements ClientMetadata {

  private String key;
  private String value;

  public ClientMetadataBo() {
  }

  public ClientMetadataBo(final String key, final String value) {
    this.key = key;
    this.value = value;
  }

  @Override
  public String getKey() {
    return key;
  }

  @Override
  public void setKey(final String key) {
    this.key = key;
  }

  @Override
  public String getValue() {
    return value;
  }

  @Override
  public void setValue(final String value) {
    this.value = value;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // Compares getClass rather than using instanceof, so a subclass instance never equals a
    // ClientMetadataBo, even with the same key and value.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final ClientMetadataBo that = (ClientMetadataBo) o;
    // Equal when both key and value match, nulls included. For example, ("a", null) equals ("a",
    // null) but not ("a", "1"). hashCode uses the same two fields, so a set holds each pair once.
    return Objects.equals(key, that.key) && Objects.equals(value, that.value);
  }

  @Override
  public int hashCode() {
    return Objects.hash(key, value);
  }
}
