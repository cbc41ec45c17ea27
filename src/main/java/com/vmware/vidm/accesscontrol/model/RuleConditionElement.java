/*
 * Describes one condition element: a key and the list of values tied to it, used inside a
 * RuleCondition. Validation requires a non-blank key that also passes @SingleLineText, and a
 * non-empty list of values, and each kind of failure is reported under its own message key.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;

import jakarta.annotation.Nonnull;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.io.Serializable;
import java.util.List;

/**
 * This model applies conditions for access control when authorizing access to resources.
 *
 * NOTE: A condition element <b>MUST</b> contain at least one value in {@link #getValues()}.
 */
@Nonnull
public interface RuleConditionElement extends Serializable {

  String MSG_INVALID_CONDITION_KEY = "rulecondition.invalid.field.conditionkey";
  String MSG_REQUIRED_CONDITION_KEY = "rulecondition.required.field.conditionkey";
  String MSG_REQUIRED_VALUES = "rulecondition.required.field.values";

  @NotBlank(message = MSG_REQUIRED_CONDITION_KEY)
  @SingleLineText(message = MSG_INVALID_CONDITION_KEY)
  String getConditionKey();
  void setConditionKey(String conditionKey);

  /**
   * Only the list is checked for emptiness; the values in it carry no constraints, so blank
   * entries pass.
   */
  @NotEmpty(message = MSG_REQUIRED_VALUES)
  List<String> getValues();
  void setValues(List<String> values);

  default RuleConditionElement withConditionKey(String conditionKey) {
    setConditionKey(conditionKey);
    return this;
  }

  default RuleConditionElement withValues(List<String> values) {
    setValues(values);
    return this;
  }

  /**
   * Adds to the list from getValues, which must be non-null and mutable for the call to succeed.
   */
  default RuleConditionElement withValueAdded(String value) {
    getValues().add(value);
    return this;
  }

}
