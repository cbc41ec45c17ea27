/*
 * Top-level policy container: a tenant id, a UUID primary key, a name, a description, a disabled
 * flag, a tag, an internal flag and a non-empty list of rules, with version data from Versioned.
 * Validation checks the name and requires at least one rule, cascading through each Rule to its
 * conditions and their elements. Audit annotations mark the tenant id as the organization, the
 * UUID as the global primary key and the name as the object name. The with* helpers set or append
 * a value and return this.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;
import com.vmware.vidm.audit.annotations.Identifier;
import com.vmware.vidm.audit.annotations.ObjectName;
import com.vmware.vidm.audit.annotations.OrganizationId;
import com.vmware.vidm.audit.annotations.SuppressAudit;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.List;
import java.util.UUID;

/**
 * This is the top level model for policies which are applied to a user.
 */
@Nonnull
public interface RuleSet extends Versioned {

  String MSG_REQUIRED_NAME = "ruleset.required.field.name";
  String MSG_REQUIRED_RULES = "ruleset.required.field.rules";
  String MSG_INVALID_NAME = "ruleset.invalid.field.name";
  int NAME_MAX_LENGTH = 128;

  @OrganizationId
  String getTenantId();
  void setTenantId(String tenantId);

  @Identifier(
      isPrimaryKey = true,
      unique = Identifier.Scope.GLOBAL
  )
  UUID getId();
  void setId(UUID id);

  @Size(max=NAME_MAX_LENGTH, message = MSG_INVALID_NAME)
  @NotBlank(message = MSG_REQUIRED_NAME)
  @SingleLineText(message = MSG_INVALID_NAME)
  @ObjectName
  String getName();
  void setName(String name);

  @Nullable
  String getDescription();
  void setDescription(@Nullable String description);

  boolean isDisabled();
  void setDisabled(boolean isDisabled);

  @NotEmpty(message = MSG_REQUIRED_RULES)
  @Valid // this will cascade validation into model objects.
  List<Rule> getRules();
  void setRules(List<Rule> rules);

  /**
   * The tag has no validation constraints, so validation does not reject a null tag.
   */
  String getTag();

  void setTag(String tag);



  /**
   * Returns whether this rule set belongs to the built-in virtual tenant (the all-zero tenant id).
   *
   * @return boolean if the rule set is built in.
   */
  default boolean isBuiltIn() {
    // Calling equals on the literal means a null tenant id returns false instead of throwing.
    return "00000000-0000-0000-0000-000000000000".equals(getTenantId());
  }


  void setInternal(boolean isInternal);
  boolean isInternal();


  // -----------------------------------------------------------------------------------------------
  // Builder Helpers

  @SuppressAudit
  default RuleSet withId(UUID id) {
    setId(id);
    return this;
  }

  default RuleSet withTenantId(String tenantId) {
    setTenantId(tenantId);
    return this;
  }

  default RuleSet withName(String name) {
    setName(name);
    return this;
  }

  default RuleSet withDescription(@Nullable String description) {
    setDescription(description);
    return this;
  }

  default RuleSet withDisabled(boolean isDisabled) {
    setDisabled(isDisabled);
    return this;
  }

  default RuleSet withRules(List<Rule> rules) {
    setRules(rules);
    return this;
  }

  default RuleSet withRuleAdded(Rule rule) {
    // Appends to the list from getRules, so the rules list must already exist and be mutable.
    getRules().add(rule);
    return this;
  }

  /**
   * Named withRuleSetTag, but it writes the same field as setTag.
   */
  default RuleSet withRuleSetTag(String tag) {
    setTag(tag);
    return this;
  }

  /**
   * Declared without a default, so each implementation defines what the copy contains.
   */
  RuleSet cloneRuleSet();

  default RuleSet withInternal(boolean isInternal) {
    setInternal(isInternal);
    return this;
  }
}
