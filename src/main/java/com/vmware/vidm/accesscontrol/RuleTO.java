/*
 * Describes one access-control rule: the resources it covers, the actions it permits on them,
 * optional conditions that narrow where it applies, free-form advice, and a name, a description
 * and a disabled flag. It is a mutable bean filled by a JSON mapper or by the chaining with*
 * methods. RuleSetMedia holds lists of these and relies on the equals, hashCode and toString
 * defined here. During Jackson deserialization, unknown JSON properties are skipped instead of
 * causing a failure.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "Rule")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleTO {
   private String name;
   private boolean disabled;
   private String description;

   private List<String> resources;
   private List<String> actions;
   /**
    * A two-level map: the outer key is a condition operator, and the inner map goes from a
    * condition key to its allowed values. With the schema example,
    * conditions.get("Equals").get("ug:directoryId") yields a list of two ids. Map.equals ignores
    * insertion order, so equality depends only on the entries.
    */
   private Map<String, Map<String, List<String>>> conditions;
   /**
    * Declared as Object, so any JSON value can land here; equals and hashCode rely on that value's
    * own equals and hashCode.
    */
   private Object advice;

   @Schema(example = "[\"vrn:ug:users/local/*\"]",
           description = "The resources to which the rule applies",
           requiredMode = Schema.RequiredMode.REQUIRED)
   public List<String> getResources() {
      return resources;
   }

   public void setResources(List<String> resources) {
      this.resources = resources;
   }

   @Schema(example = "[\"ug:manageLocalUser\", \"ug:resetUserPassword\"]",
           description = "The actions that are allowed on the resources",
           requiredMode = Schema.RequiredMode.REQUIRED)
   public List<String> getActions() {
      return actions;
   }

   public void setActions(List<String> actions) {
      this.actions = actions;
   }

   @Schema(description = "Conditions to be applied on resources",
           example = "{\"Equals\": { \"ug:directoryId\": [\"da7f01e0-85f3-44d1-b6fa-c2bdc3ded4e2\", " +
           "\"f05a9efc-3f89-4b99-93c3-bb48d4fc6041\"]}}")
   public Map<String, Map<String, List<String>>> getConditions() {
      return conditions;
   }

   public void setConditions(Map<String, Map<String, List<String>>> conditions) {
      this.conditions = conditions;
   }

   @Schema(description = "Supplementary piece of information provided to make a enforcement decision",
           example = "{ \"authTTL\": \"1234\"}")
   public Object getAdvice() {
      return advice;
   }

   public void setAdvice(Object advice) {
      this.advice = advice;
   }

   @Schema(description = "Rule name")
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Schema(description = "Rule Description", example = "\"description of the policy rule.\"")
   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   @Schema(description = "Rule status enabled or not. true indicates is not enabled. Default value is false.")
   public boolean isDisabled() {
      return disabled;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   /**
    * Each with* method sets one field through its setter and returns this. For example, new
    * RuleTO().withResources(r).withActions(a) yields one rule with both lists set.
    */
   public RuleTO withResources(List<String> resources) {
      setResources(resources);
      return this;
   }

   public RuleTO withActions(List<String> actions) {
      setActions(actions);
      return this;
   }

   public RuleTO withConditions(Map<String, Map<String, List<String>>> conditions) {
      setConditions(conditions);
      return this;
   }

   public RuleTO withName(String name) {
      setName(name);
      return this;
   }

   public RuleTO withDescription(String description) {
      setDescription(description);
      return this;
   }

   public RuleTO withDisabled(boolean disabled) {
      setDisabled(disabled);
      return this;
   }

   public RuleTO withAdvice(Object advice) {
      setAdvice(advice);
      return this;
   }

   @Override
   public String toString() {
      // Advice is left out of this text, and null lists and strings appear as the word null.
      return "Resources=" + resources +
              "; Actions=" + actions +
              "; conditions=" + conditions +
              "; Name=" + name +
              "; Description=" + description +
              "; Disabled=" + disabled;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // Uses an exact class match, so subclasses never compare equal.
      if (o == null || o.getClass() != this.getClass()) {
         return false;
      }

      RuleTO ruleTO = (RuleTO) o;

      // Compares all seven fields through the getters; resources and actions compare element by
      // element in order, and conditions compare by map entries.
      return new EqualsBuilder()
              .append(this.getResources(), ruleTO.getResources())
              .append(this.getActions(), ruleTO.getActions())
              .append(this.getConditions(), ruleTO.getConditions())
              .append(this.getAdvice(), ruleTO.getAdvice())
              .append(this.getName(), ruleTO.getName())
              .append(this.getDescription(), ruleTO.getDescription())
              .append(this.isDisabled(), ruleTO.isDisabled())
              .isEquals();
   }

   @Override
   public int hashCode() {
      // Hashes the same seven fields as equals with fixed seeds 17 and 37, so equal rules hash
      // alike.
      return new HashCodeBuilder(17, 37)
              .append(this.getResources())
              .append(this.getActions())
              .append(this.getConditions())
              .append(this.getAdvice())
              .append(this.getName())
              .append(this.getDescription())
              .append(this.isDisabled())
              .toHashCode();
   }
}
