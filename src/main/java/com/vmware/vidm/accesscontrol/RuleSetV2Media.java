/*
 * Holds the version 2 form of an access-control rule set, which matches RuleSetMedia field for
 * field except that its rules are RuleTOV2 objects whose conditions form an ordered list. Fields
 * are set through bean setters or through the chaining with* methods, which delegate to those
 * setters and return this. equals and hashCode combine the AbstractMediaType state with all seven
 * fields.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.common.media.AbstractMediaType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

@Schema(name = "RuleSetV2",
        description = "Access control RuleSet version 2, which uses RuleTOV2 to support ordered rule conditions")
public class RuleSetV2Media extends AbstractMediaType {
   public static final String MEDIA_TYPE = "application/vnd.vmware.vidm.accesscontrol.v2.ruleset+json";

   private UUID id;
   private String name;
   private boolean disabled;
   private String description;
   /**
    * Compared with List.equals, so both the order of the rules and the order of each rule's
    * conditions affect equality.
    */
   private List<RuleTOV2> rules;
   private boolean isBuiltIn;
   /**
    * May stay null, since the schema marks it as not required.
    */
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
   public List<RuleTOV2> getRules() {
      return rules;
   }

   public void setRules(List<RuleTOV2> rules) {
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

   @Schema(description = "An opaque label added to a RuleSet based on which we can filter a RuleSet",
           requiredMode = Schema.RequiredMode.NOT_REQUIRED
   )
   public String getTag() {
      return tag;
   }

   public void setTag(String tag) {
      this.tag = tag;
   }

   public RuleSetV2Media withName(String name) {
      setName(name);
      return this;
   }

   public RuleSetV2Media withDescription(String description) {
      setDescription(description);
      return this;
   }

   public RuleSetV2Media withRules(List<RuleTOV2> rules) {
      setRules(rules);
      return this;
   }

   public RuleSetV2Media withTag(String tag) {
      setTag(tag);
      return this;
   }

   public RuleSetV2Media withDisabled(boolean disabled) {
      setDisabled(disabled);
      return this;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      }

      // The getClass comparison rejects subclasses as well as other types.
      if (o == null || getClass() != o.getClass()) {
         return false;
      }

      // Base-class state is checked before any field, so a difference there ends the comparison
      // early.
      if (!super.equals(o)) {
         return false;
      }

      RuleSetV2Media that = (RuleSetV2Media) o;
      // Objects.equals treats two nulls as equal, so two rule sets with null tag and null
      // description still match when everything else does.
      return disabled == that.disabled
              && isBuiltIn == that.isBuiltIn
              && Objects.equals(id, that.id)
              && Objects.equals(name, that.name)
              && Objects.equals(description, that.description)
              && Objects.equals(rules, that.rules)
              && Objects.equals(tag, that.tag);
   }

   @Override
   public int hashCode() {
      // Hashes the base hash and the same seven fields that equals checks, so equal instances get
      // equal hashes.
      return Objects.hash(super.hashCode(), id, name, disabled, description, rules, isBuiltIn, tag);
   }
}
