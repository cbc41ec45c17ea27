package com.vmware.vidm.accesscontrol.db.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleCondition;

import java.beans.Transient;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stored form of one rule, kept inside the JSON rules column of its rule set (see
 * JpaRulesConverter).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleDb implements Rule {

  private static final long serialVersionUID = 1L;

  /**
   * Start empty, so withResourceAdded and withActionAdded work on a new rule.
   */
  private List<String> resources = new ArrayList<>();
  private List<String> actions = new ArrayList<>();

  /**
   * Null means the rule has no conditions.
   */
  private List<RuleConditionDb> conditionItems;
  private Object advice;
  private String name;
  private String description;
  private boolean disabled;

  public RuleDb() {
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
  public List<String> getActions() {
    return actions;
  }

  @Override
  public void setActions(List<String> actions) {
    this.actions = actions;
  }

  /**
   * The backing list viewed as the interface type; anything added through it must be a
   * RuleConditionDb. This is java.beans.Transient, so JSON carries conditionItems instead.
   */
  @Override
  @Transient
  @SuppressWarnings("unchecked")
  public List<RuleCondition> getConditions() {
    return (List<RuleCondition>) (List<?>) conditionItems;
  }

  /**
   * Copies into a new list; null clears the conditions. An element that is not a RuleConditionDb
   * throws ClassCastException.
   */
  @Override
  public void setConditions(List<RuleCondition> conditions) {
    this.conditionItems = conditions == null ? null
        : conditions.stream().map(RuleConditionDb.class::cast).collect(Collectors.toList());
  }

  public List<RuleConditionDb> getConditionItems() {
    return conditionItems;
  }

  public void setConditionItems(List<RuleConditionDb> conditionItems) {
    this.conditionItems = conditionItems;
  }

  @Override
  public Object getAdvice() {
    return advice;
  }

  @Override
  public void setAdvice(Object advice) {
    this.advice = advice;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setName(String name) {
    this.name = name;
  }

  @Override
  public String getDescription() {
    return description;
  }

  @Override
  public void setDescription(String description) {
    this.description = description;
  }

  @Override
  public boolean isDisabled() {
    return disabled;
  }

  @Override
  public void setDisabled(boolean disabled) {
    this.disabled = disabled;
  }

  /**
   * Returns the Db implementation, so conditions built here pass the casts above.
   */
  @Override
  public RuleCondition aRuleCondition() {
    return new RuleConditionDb();
  }
}
