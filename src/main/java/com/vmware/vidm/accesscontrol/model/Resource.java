/*
 * Pairs a resource type with a set of string values; ResourceGroup holds a set of these.
 */
package com.vmware.vidm.accesscontrol.model;

import jakarta.validation.constraints.NotNull;

import java.io.Serializable;
import java.util.Set;

@NotNull
public interface Resource extends Serializable {
  String getType();
  void setType(String type);

  Set<String> getValues();
  void setValues(Set<String> values);
}
