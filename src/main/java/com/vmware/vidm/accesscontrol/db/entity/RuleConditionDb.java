/*
 * Holds one rule condition: an operator string and an ordered list of condition elements, read
 * from JSON with unknown properties ignored. The list is stored as RuleConditionElementDb objects
 * but is also offered through the RuleConditionElement interface, and the setter for that view
 * casts each element back.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.RuleCondition;
import com.vmware.vidm.accesscontrol.model.RuleConditionElement;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleConditionDb implements RuleCondition {

  private static final long serialVersionUID = 3192466290071975237L;

  private String operator;

  private List<RuleConditionElementDb> conditionElementItems = new ArrayList<>();

  public RuleConditionDb() {
  }

  public String getOperator() {
    return operator;
  }

  public void setOperator(String operator) {
    this.operator = operator;
  }

  @Transient
  public List<RuleConditionElement> getConditionElements() {
    // Returns the backing list itself, viewed as the interface type
    return (List<RuleConditionElement>) (List<?>) getConditionElementItems();
  }

  /**
   * Builds a new list from the argument. A null argument throws NullPointerException, and any
   * element that is not a RuleConditionElementDb throws ClassCastException.
   */
  public void setConditionElements(List<RuleConditionElement> conditionElements) {
    this.setConditionElementItems(conditionElements.stream().map(RuleConditionElementDb.class::cast)
        .collect(Collectors.toList()));
  }

  public List<RuleConditionElementDb> getConditionElementItems() {
    return conditionElementItems;
  }

  public void setConditionElementItems(List<RuleConditionElementDb> conditionElementItems) {
    this.conditionElementItems = conditionElementItems;
  }

  /**
   * Returns a new, empty element that is not added to this condition's list.
   */
  public RuleConditionElement aRuleConditionElement() {
    return new RuleConditionElementDb();
  }

}
