/*
 * Describes one metadata template entry as lists of actions, resources and condition keys, with
 * validation on the first two. Each with...Added default creates an empty ArrayList through the
 * setter when the getter returns null, then appends through the getter. This lets callers add
 * items one at a time without setting a list first.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;

import java.util.ArrayList;
import java.util.List;

public interface MetadataTemplateElement {

  String MSG_REQUIRED_RESOURCES = "metadata.template.required.field.resources";
  String MSG_REQUIRED_ACTIONS = "metadata.template.required.field.actions";
  String MSG_INVALID_RESOURCE = "metadata.template.invalid.field.resource";
  String MSG_INVALID_ACTION = "metadata.template.invalid.field.action";

  /**
   * The list must hold at least one action, and each element must be non-blank single-line text.
   * Each failure reports its own message key.
   */
  @NotEmpty(message = MSG_REQUIRED_ACTIONS)
  List<@SingleLineText(message = MSG_INVALID_ACTION)
      @NotBlank(message = MSG_INVALID_ACTION) String> getActions();

  void setActions(List<String> actions);

  @NotEmpty(message = MSG_REQUIRED_RESOURCES)
  List<@SingleLineText(message = MSG_INVALID_RESOURCE)
      @NotBlank(message = MSG_INVALID_RESOURCE) String> getResources();

  void setResources(List<String> resources);

  /**
   * Condition keys carry no constraints, so null or empty lists pass validation.
   */
  List<String> getConditionKeys();

  void setConditionKeys(List<String> conditionKeys);

  default MetadataTemplateElement withActions(final List<String> actions) {
    setActions(actions);
    return this;
  }

  default MetadataTemplateElement withActionAdded(final String action) {
    if (null == getActions()) {
      setActions(new ArrayList<>());
    }
    // The item is appended to whatever list getActions returns. So an immutable or fixed-size list
    // passed earlier to withActions makes this call throw UnsupportedOperationException.
    getActions().add(action);
    return this;
  }

  default MetadataTemplateElement withResources(final List<String> resources) {
    setResources(resources);
    return this;
  }

  default MetadataTemplateElement withResourceAdded(final String resource) {
    if (null == getResources()) {
      setResources(new ArrayList<>());
    }
    getResources().add(resource);
    return this;
  }

  default MetadataTemplateElement withConditionKeys(final List<String> conditionKeys) {
    setConditionKeys(conditionKeys);
    return this;
  }

  default MetadataTemplateElement withConditionKeyAdded(final String conditionKey) {
    if (null == getConditionKeys()) {
      setConditionKeys(new ArrayList<>());
    }
    getConditionKeys().add(conditionKey);
    return this;
  }
}
