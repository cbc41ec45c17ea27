package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.RuleConditionElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Stored form of one condition element, kept inside the JSON rules column of its rule set.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleConditionElementDb implements RuleConditionElement {

  private static final long serialVersionUID = 1L;

  private String conditionKey;

  /**
   * Starts empty, so withValueAdded works on a new element.
   */
  private List<String> values = new ArrayList<>();

  public RuleConditionElementDb() {
  }

  @Override
  public String getConditionKey() {
    return conditionKey;
  }

  @Override
  public void setConditionKey(String conditionKey) {
    this.conditionKey = conditionKey;
  }

  @Override
  public List<String> getValues() {
    return values;
  }

  @Override
  public void setValues(List<String> values) {
    this.values = values;
  }
}
