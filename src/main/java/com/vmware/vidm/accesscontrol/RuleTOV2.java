/*
 * Version 2 of a single access-control rule. It has the same resources, actions, advice, name,
 * description and disabled flag as RuleTO, but holds its conditions as an ordered list of
 * ConditionTO objects instead of a map. RuleSetV2Media holds lists of these, and the equals,
 * hashCode and toString here decide how the rules in such a set compare and print. Values come
 * from setters, the chaining with* methods or JSON, and unknown JSON properties are skipped during
 * Jackson deserialization.
 */
package com.vmware.vidm.accesscontrol;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "RuleV2")
@JsonIgnoreProperties(ignoreUnknown = true)
public class RuleTOV2 {
   private String name;
   private boolean disabled;
   private String description;

   private List<String> resources;
   private List<String> actions;
   /**
    * Unlike RuleTO's map, this list keeps each condition's position, and position counts for
    * equality: the same two conditions in swapped order make two rules unequal.
    */
   private List<ConditionTO> conditions;
   /**
    * Declared as Object, so any JSON value can land here; equality relies on that value's own
    * equals.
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

   @Schema(description = "Conditions to be applied on resources")
   public List<ConditionTO> getConditions() {
      return conditions;
   }

   public void setConditions(List<ConditionTO> conditions) {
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

   @Schema(name = "Rule Description", example = "\"description of the policy rule.\"")
   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   @Schema(description = "Rule status enabled or disabled, true indicates disabled. "
           + "Default value is false.")
   public boolean isDisabled() {
      return disabled;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   public RuleTOV2 withResources(List<String> resources) {
      setResources(resources);
      return this;
   }

   public RuleTOV2 withActions(List<String> actions) {
      setActions(actions);
      return this;
   }

   /**
    * Replaces the whole condition list and returns this for chaining; it does not append to any
    * list already set.
    */
   public RuleTOV2 withConditions(List<ConditionTO> conditions) {
      setConditions(conditions);
      return this;
   }

   public RuleTOV2 withName(String name) {
      setName(name);
      return this;
   }

   public RuleTOV2 withDescription(String description) {
      setDescription(description);
      return this;
   }

   public RuleTOV2 withDisabled(boolean disabled) {
      setDisabled(disabled);
      return this;
   }

   public RuleTOV2 withAdvice(Object advice) {
      setAdvice(advice);
      return this;
   }

   @Override
   public String toString() {
      // Advice is left out; the conditions print through the list's toString in their stored
      // order.
      return "Resources=" + resources
              + "; Actions=" + actions
              + "; Conditions=" + conditions
              + "; Name=" + name
              + "; Description=" + description
              + "; Disabled=" + disabled;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // Uses an exact class match, so subclass instances never compare equal.
      if (o == null || o.getClass() != this.getClass()) {
         return false;
      }

      RuleTOV2 ruleTO = (RuleTOV2) o;

      // Compares all seven fields through the getters, with each ConditionTO compared by its own
      // equals in list order.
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
      // Hashes the same seven fields as equals, so equal rules always hash alike.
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
