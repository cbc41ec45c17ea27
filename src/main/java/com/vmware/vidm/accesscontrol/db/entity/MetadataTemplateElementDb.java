/*
 * One element of a metadata template, holding lists of actions, resources and condition keys that
 * Jackson maps to and from JSON, ignoring unknown properties.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of one metadata template element, kept in the JSON template column of its service
 * metadata (see JpaMetadataElementConverter).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetadataTemplateElementDb implements MetadataTemplateElement {

  /**
   * Actions and resources start as empty lists, so they are non-null on a fresh object.
   * conditionKeys starts null and stays null when the JSON omits it.
   */
  private List<String> actions = new ArrayList<>();
  private List<String> resources = new ArrayList<>();
  private List<String> conditionKeys;

  public MetadataTemplateElementDb() {
  }

  @Override
  public List<String> getActions() {
    return actions;
  }

  @Override
  public void setActions(List<String> actions) {
    // Setters store the given list without copying it, and passing null replaces the empty default
    // with null.
    this.actions = actions;
  }

  @Override
  public List<String> getResources() {
    return resources;
  }

  @Override
  public void setResources(List<String> resources) {
    this.resources = resources;
  }

  @Override
  public List<String> getConditionKeys() {
    return conditionKeys;
  }

  @Override
  public void setConditionKeys(List<String> conditionKeys) {
    this.conditionKeys = conditionKeys;
  }

}
