/*
 * Describes one access-control rule: the resources it covers, the actions it applies to, optional
 * conditions and advice, a name, a description and a disabled flag. Bean Validation requires at
 * least one resource and one action, each entry non-blank and passing @SingleLineText, and @Valid
 * cascades checks into every condition. The with*Added helpers append to the list the getter
 * returns, so that list must be non-null and mutable, except for conditions, which are created on
 * first add.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * This model applies rules for access control when authorizing access to resources.
 *
 * NOTE: A rule <b>MUST</b> contain at least one value in {@link #getResources()} and
 * {@link #getActions()}.
 */
@Nonnull
public interface Rule extends Serializable {

  String MSG_REQUIRED_RESOURCES = "rule.required.field.resources";
  String MSG_REQUIRED_ACTIONS = "rule.required.field.actions";
  String MSG_INVALID_RESOURCE = "rule.invalid.field.resource";
  String MSG_INVALID_ACTION = "rule.invalid.field.action";

  @NotEmpty(message = MSG_REQUIRED_RESOURCES)
  List<@SingleLineText(message = MSG_INVALID_RESOURCE)
      @NotBlank(message = MSG_INVALID_RESOURCE) String> getResources();
  void setResources(List<String> resources);

  @NotEmpty(message = MSG_REQUIRED_ACTIONS)
  List<@SingleLineText(message = MSG_INVALID_ACTION)
      @NotBlank(message = MSG_INVALID_ACTION) String> getActions();
  void setActions(List<String> actions);

  /**
   * Conditions are optional: a null list passes validation, but when the list is present each
   * condition is validated as well.
   */
  @Nullable
  @Valid // this will cascade validation into model objects.
  List<RuleCondition> getConditions();
  void setConditions(@Nullable  List<RuleCondition> conditions);

  /**
   * Advice is typed Object and has no validation constraints.
   */
  @Nullable
  Object getAdvice();
  void setAdvice(Object advice);

  @Nullable
  String getName();
  void setName(@Nullable String name);

  @Nullable
  String getDescription();
  void setDescription(@Nullable String description);

  boolean isDisabled();
  void setDisabled(boolean disabled);

  RuleCondition aRuleCondition();

  default Rule withResources(List<String> resources) {
    setResources(resources);
    return this;
  }

  /**
   * Appends to the list from getResources. If that list is null this throws NullPointerException,
   * and if it is unmodifiable it throws UnsupportedOperationException; no list is created here,
   * unlike withConditionAdded.
   */
  default Rule withResourceAdded(String resource) {
    getResources().add(resource);
    return this;
  }

  default Rule withActions(List<String> actions) {
    setActions(actions);
    return this;
  }

  default Rule withActionAdded(String action) {
    getActions().add(action);
    return this;
  }

  default Rule withConditions(@Nullable List<RuleCondition> conditions) {
    setConditions(conditions);
    return this;
  }

  default Rule withConditionAdded(RuleCondition condition) {
    // Creates an ArrayList on first use, so conditions may start out null. This relies on
    // setConditions storing that list, so that the next getConditions call returns it.
    if (getConditions() == null) {
      setConditions(new ArrayList<>());
    }
    getConditions().add(condition);
    return this;
  }

  default Rule withName(String name) {
    setName(name);
    return this;
  }

  default Rule withDescription(String description) {
    setDescription(description);
    return this;
  }

  /**
   * Accepts a boxed Boolean, but the setter takes a primitive, so passing null throws
   * NullPointerException on unboxing.
   */
  default Rule withDisabled(Boolean isDisabled) {
    setDisabled(isDisabled);
    return this;
  }

}
