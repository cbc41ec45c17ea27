/*
 * Describes a condition inside a rule: an operator and a non-empty list of condition elements. The
 * operator is kept as a String, must be non-blank, and is checked by @EnumValue against
 * RuleConditionOperator; validation then cascades into each element. The with* helpers set or
 * append a value and return this for chaining.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.EnumValue;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

/**
 * This model applies conditions for access control when authorizing access to resources.
 *
 * NOTE: A condition <b>MUST</b> contain at least one value in {@link #getConditionElements()}.
 */
@Nonnull
public interface RuleCondition extends Serializable {

  String MSG_INVALID_OPERATOR = "rulecondition.invalid.field.operator";
  String MSG_REQUIRED_OPERATOR = "rulecondition.required.field.operator";
  String MSG_REQUIRED_CONDITION_ELEMENTS = "rulecondition.required.field.condition.elements";

  @NotBlank(message = MSG_REQUIRED_OPERATOR)
  @EnumValue(enumClass = RuleConditionOperator.class, message = MSG_INVALID_OPERATOR)
  String getOperator();
  void setOperator(String operator);

  @NotEmpty(message = MSG_REQUIRED_CONDITION_ELEMENTS)
  @Valid // this will cascade validation into model objects.
  List<RuleConditionElement> getConditionElements();
  void setConditionElements(List<RuleConditionElement> conditionElements);

  RuleConditionElement aRuleConditionElement();

  /**
   * Named withOperation, but it sets the operator field.
   */
  default RuleCondition withOperation(String operator) {
    setOperator(operator);
    return this;
  }

  default RuleCondition withConditionElements(List<RuleConditionElement> conditionElements) {
    setConditionElements(conditionElements);
    return this;
  }

  /**
   * Appends to the list from getConditionElements, so a null list throws NullPointerException
   * rather than being created.
   */
  default RuleCondition withConditionElementAdded(RuleConditionElement conditionElement) {
    getConditionElements().add(conditionElement);
    return this;
  }

}
