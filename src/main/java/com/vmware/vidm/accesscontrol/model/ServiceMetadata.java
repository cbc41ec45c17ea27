/*
 * Describes a registered service for access control: its name, short prefix, metadata template,
 * built-in rule sets (as objects or as UUIDs) and service links, plus an id, with versioning from
 * Versioned. Bean Validation annotations on the getters hold the field rules, and a class-level
 * constraint checks the prefix against the rest of the object. The with* defaults call the
 * matching setter or getter on the same instance and return it, so calls can be chained while
 * building one object.
 */
package com.vmware.vidm.accesscontrol.model;

import com.vmware.vidm.accesscontrol.model.validator.SingleLineText;
import com.vmware.vidm.accesscontrol.model.validator.ValidServicePrefix;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;
import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@Nonnull
@ValidServicePrefix(message = ServiceMetadata.MSG_FIELD_PREFIX_MISMATCH)
public interface ServiceMetadata extends Versioned {

  /**
   * These keys are used as constraint messages, and each one names the field and whether it was
   * missing or invalid.
   */
  String MSG_REQUIRED_FIELD_NAME = "service.metadata.required.field.name";
  String MSG_INVALID_FIELD_NAME = "service.metadata.invalid.field.name";
  String MSG_REQUIRED_FIELD_PREFIX = "service.metadata.required.field.prefix";
  String MSG_INVALID_FIELD_PREFIX = "service.metadata.invalid.field.prefix";
  String MSG_FIELD_PREFIX_MISMATCH = "service.metadata.invalid.field.prefix.mismatch";

  int NAME_MAX_LENGTH = 512;
  int PREFIX_MAX_LENGTH = 10;

  @Size(max = NAME_MAX_LENGTH, message = MSG_INVALID_FIELD_NAME)
  @NotBlank(message = MSG_REQUIRED_FIELD_NAME)
  @SingleLineText(message = MSG_INVALID_FIELD_NAME)
  String getServiceName();

  void setServiceName(String serviceName);

  @Size(max = PREFIX_MAX_LENGTH, message = MSG_INVALID_FIELD_PREFIX)
  @NotBlank(message = MSG_REQUIRED_FIELD_PREFIX)
  @SingleLineText(message = MSG_INVALID_FIELD_PREFIX)
  String getServicePrefix();

  void setServicePrefix(String servicePrefix);

  @NotEmpty
  @Nonnull
  List<@Valid MetadataTemplateElement> getMetadataTemplate();

  void setMetadataTemplate(List<MetadataTemplateElement> metadataTemplate);

  @Nullable
  List<@Valid RuleSet> getBuiltInRuleSets();

  void setBuiltInRuleSets(@Nullable List<RuleSet> builtInRuleSets);

  @Nullable
  List<UUID> getBuiltInRuleSetIds();

  @Nullable
  void setBuiltInRuleSetIds(@Nullable List<UUID> builtInRuleSetIds);

  @Nullable
  List<ServiceLink> getServiceLinks();

  void setServiceLinks(@Nullable List<ServiceLink> serviceLinks);

  UUID getId();

  void setId(UUID id);

  default ServiceMetadata withId(UUID id) {
    this.setId(id);
    return this;
  }

  default ServiceMetadata withServiceName(String serviceName) {
    this.setServiceName(serviceName);
    return this;
  }

  default ServiceMetadata withServicePrefix(String servicePrefix) {
    this.setServicePrefix(servicePrefix);
    return this;
  }

  default ServiceMetadata withMetadataTemplate(List<MetadataTemplateElement> metadataTemplate) {
    this.setMetadataTemplate(metadataTemplate);
    return this;
  }

  /**
   * Adds to the list the getter returns, so a mutable template list must already be set; unlike
   * the rule-set and link adders below, this one creates no list when it is null.
   */
  default ServiceMetadata withMetadataTemplateElementAdded(MetadataTemplateElement metadataTemplateElement) {
    this.getMetadataTemplate().add(metadataTemplateElement);
    return this;
  }

  default ServiceMetadata withBuiltInRuleSets(@Nullable List<RuleSet> builtInRuleSets) {
    this.setBuiltInRuleSets(builtInRuleSets);
    return this;
  }

  default ServiceMetadata withBuiltInRuleSetIds(@Nullable List<UUID> builtInRuleSetIds) {
    this.setBuiltInRuleSetIds(builtInRuleSetIds);
    return this;
  }

  /**
   * A null list is first replaced with an empty ArrayList, then the element is added through the
   * getter, so the first call on a fresh object works.
   */
  default ServiceMetadata withBuiltInRuleSetAdded(RuleSet ruleSet) {
    if (this.getBuiltInRuleSets() == null)
      setBuiltInRuleSets(new ArrayList<>());
    this.getBuiltInRuleSets().add(ruleSet);
    return this;
  }


  /**
   * Same lazy creation as for rule sets: the first added link starts a new ArrayList.
   */
  default ServiceMetadata withServiceLinkAdded(ServiceLink serviceLink) {
    if (this.getServiceLinks() == null)
      setServiceLinks(new ArrayList<>());
    this.getServiceLinks().add(serviceLink);
    return this;
  }
}
