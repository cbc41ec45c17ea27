/*
 * Maps a named, tenant-scoped set of rules with a description, disabled and internal flags, and a
 * tag. The entity name ACS_RuleSet also serves as the default table name. The key is a UUID with
 * no generator, so it must be set before the entity is persisted. Rules are kept as a RuleDb list
 * and written through JpaRulesConverter as one column, while callers see them as Rule.
 */
package com.vmware.vidm.accesscontrol.db.entity;

import com.vmware.vidm.accesscontrol.db.converter.JpaRulesConverter;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.audit.annotations.Auditable;

import jakarta.annotation.Nullable;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

@Auditable
@Entity(name = RuleSetDb.TABLE_NAME)
public class RuleSetDb extends VersionedEntity implements RuleSet {

  protected static final String TABLE_NAME = "ACS_RuleSet";
  private UUID id;
  private String tenantId;
  private String name;
  private String description;
  private boolean disabled;
  private List<RuleDb> ruleDbs = new ArrayList<>();
  private String tag;
  private boolean internal;

  @Override
  @Id
  public UUID getId() {
    return this.id;
  }

  public void setId(final UUID id) {
    this.id = id;
  }

  @Override
  public String getTenantId() {
    return this.tenantId;
  }

  public void setTenantId(final String tenantId) {
    this.tenantId = tenantId;
  }

  public String getName() {
    return this.name;
  }

  public void setName(final String name) {
    this.name = name;
  }


  @Nullable
  public String getDescription() {
    return this.description;
  }

  public void setDescription(final String description) {
    this.description = description;
  }

  public boolean isDisabled() {
    return this.disabled;
  }

  public void setDisabled(final boolean disabled) {
    this.disabled = disabled;
  }

  public String getTag() {
    return this.tag;
  }

  public void setTag(final String tag) {
    this.tag = tag;
  }

  public void setInternal(final boolean internal) {
    this.internal = internal;
  }

  public boolean isInternal() {
    return this.internal;
  }

  @Convert(converter = JpaRulesConverter.class)
  public List<Rule> getRules() {
    // Builds a new list on each call, so adding to the result does not change this rule set;
    // withRuleAdded appends to the stored list instead.
    return ruleDbs.stream().map(Rule.class::cast).collect(Collectors.toList());
  }

  public void setRules(List<Rule> rules) {
    // A null argument is ignored and keeps the current rules. Otherwise each rule is cast to
    // RuleDb, which throws ClassCastException for any other Rule type.
    if (rules != null) {
      this.setRuleDbs(rules.stream().map(RuleDb.class::cast).collect(Collectors.toList()));
    }
  }

  public void setRuleDbs(List<RuleDb> rules) {
    this.ruleDbs = rules;
  }

  public RuleSet withRuleAdded(Rule rule) {
    ruleDbs.add((RuleDb) rule);
    return this;
  }

  /**
   * Builds a separate copy through the chained with-calls and then sets its version and dates.
   * getRules hands over a new list that holds the same rule objects.
   */
  public RuleSet cloneRuleSet() {
    RuleSet ruleSet =
        new RuleSetDb().withId(getId()).withTenantId(getTenantId()).withName(getName())
            .withDescription(getDescription()).withDisabled(isDisabled()).withRules(getRules())
            .withRuleSetTag(getTag());
    ruleSet.setVersion(getVersion());
    ruleSet.setCreatedDate(getCreatedDate());
    ruleSet.setModifiedDate(getModifiedDate());

    return ruleSet;
  }


}
