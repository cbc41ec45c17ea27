/*
 * Carries one access-control rule set as a JSON media type, identified by MEDIA_TYPE. It holds an
 * id, a name, a description, a disabled flag, a built-in flag, an optional tag and an ordered list
 * of RuleTO rules. Fields are plain mutable state, set either through the bean setters or through
 * the with* methods, which call those same setters and return this so calls can be chained. equals
 * and hashCode combine the AbstractMediaType base state with the same seven fields, so they stay
 * consistent with each other.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

@Schema(name = "RuleSet", description = "Access control RuleSet")
public class RuleSetMedia extends AbstractMediaType {
   /**
    * Content type string for this shape; RuleSetV2Media declares a different string for its v2
    * shape.
    */
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.ruleset+json";

   private UUID id;
   private String name;
   private boolean disabled;
   private String description;
   /**
    * List order counts for equality: the same rules in a different order make two rule sets
    * unequal, because List.equals compares position by position.
    */
   private List<RuleTO> rules;
   /**
    * Only setBuiltIn writes this field; no with* method sets it or id, so both must be set through
    * their setters.
    */
   private boolean isBuiltIn;
   private String tag;

   public UUID getId() {
      return id;
   }

   public void setId(UUID id) {
      this.id = id;
   }

   @Schema(description = "The ruleset name", example = "\"my-ruleset\"", requiredMode = Schema.RequiredMode.REQUIRED)
   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   @Schema(description = "The ruleset description", example = "\"my example ruleset\"")
   public String getDescription() {
      return description;
   }

   public void setDescription(String description) {
      this.description = description;
   }

   @Schema(description = "Indicates if the ruleset is disabled. " +
           "If true, the ruleset is disabled, otherwise it is enabled.")
   public boolean isDisabled() {
      return disabled;
   }

   public void setDisabled(boolean disabled) {
      this.disabled = disabled;
   }

   @Schema(description = "The ruleset rules", requiredMode = Schema.RequiredMode.REQUIRED)
   public List<RuleTO> getRules() {
      return rules;
   }

   public void setRules(List<RuleTO> rules) {
      this.rules = rules;
   }

   @Schema(description = "Indicates if the ruleset is built-in. " +
           "If true, the ruleset is read only and can not be edited or deleted.",
           accessMode = Schema.AccessMode.READ_ONLY)
   public boolean isBuiltIn() {
      return isBuiltIn;
   }

   public void setBuiltIn(boolean builtIn) {
      this.isBuiltIn = builtIn;
   }

   @Schema(description = "An opaque label added to a RuleSet based on which we can filter a RuleSet")
   public String getTag() {
      return tag;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public RuleSetMedia withName(String name) {
      setName(name);
      return this;
   }

   public RuleSetMedia withDescription(String description) {
      setDescription(description);
      return this;
   }

   public RuleSetMedia withRules(List<RuleTO> rules) {
      setRules(rules);
      return this;
   }

   public RuleSetMedia withTag(String tag) {
      setTag(tag);
      return this;
   }

   public RuleSetMedia withDisabled(boolean disabled) {
      setDisabled(disabled);
      return this;
   }

   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder();
      // Builds a multi-line summary in which a null name or description prints as empty text; id
      // and the disabled flag are not printed.
      sb.append("[Rule Set] \n");
      sb.append("[Name] : ").append((name == null ? "" : name)).append("\n");
      sb.append("[Description] : ").append((description == null ? "" : description)).append("\n");

      sb.append("[IsBuiltIn] : ").append(isBuiltIn).append("\n");
      // The tag line appears only when a tag is set.
      if(null != tag) {
         sb.append("[tag]: ").append(tag).append("\n");
      }

      sb.append("== Rules ==");
      // A null list and an empty list both append " No rules defined." to the header line;
      // otherwise each rule prints through RuleTO.toString inside the list's brackets.
      if (rules == null || rules.isEmpty()){
         sb.append(" No rules defined.");
      } else {
         sb.append(rules.toString()).append("\n");
      }

      return sb.toString();
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // Uses an exact class match rather than instanceof, so a subclass instance never equals a
      // RuleSetMedia.
      if (o == null || o.getClass() != this.getClass()) {
         return false;
      }

      RuleSetMedia that = (RuleSetMedia) o;

      // Checks base-class equality first, then every field including id, so two otherwise
      // identical rule sets with different ids differ.
      return new EqualsBuilder()
              .appendSuper(super.equals(o))
              .append(isBuiltIn, that.isBuiltIn)
              .append(disabled, that.disabled)
              .append(id, that.id)
              .append(name, that.name)
              .append(description, that.description)
              .append(rules, that.rules)
              .append(tag, that.tag)
              .isEquals();
   }

   @Override
   public int hashCode() {
      // Hashes the base hash plus the same fields equals compares, so equal instances give equal
      // hashes; the different append order has no effect on that.
      return new HashCodeBuilder(17, 37)
              .appendSuper(super.hashCode())
              .append(id)
              .append(name)
              .append(description)
              .append(rules)
              .append(isBuiltIn)
              .append(disabled)
              .append(tag)
              .toHashCode();
   }
}
