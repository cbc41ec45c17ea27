/*
 * Carries one identity broker directory as JSON. Jackson property names, OpenAPI schema details
 * and validation constraints all sit on the getters, so output, documentation and checks read
 * values through them. Setters and the chaining with-methods only store what they are given and do
 * no checking or copying. Validation therefore happens only when something runs the constraints
 * against a filled-in object. The x-patching extensions mark which properties the schema lists as
 * patchable.
 */
package com.vmware.vidm.usergroup.broker;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.vmware.vidm.common.media.AbstractMediaType;
import com.vmware.vidm.common.validations.DomainConstraint;
import com.vmware.vidm.common.validations.EnumConstraint;
import com.vmware.vidm.common.validations.FriendlyNameConstraint;
import com.vmware.vidm.usergroup.DirectoryMedia;
import com.vmware.vidm.usergroup.DirectorySourceType;

import io.swagger.v3.oas.annotations.extensions.Extension;
import io.swagger.v3.oas.annotations.extensions.ExtensionProperty;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The schema name is fixed here, so renaming the Java class does not change the published model
 * name.
 */
@Schema(name = "BrokerDirectoryMedia", description = "Represents a Identity Broker directory")
public class BrokerDirectoryMedia extends AbstractMediaType {

  /**
   * Public constant holding the vendor JSON content type string for this representation, so other
   * code can name it without repeating the literal.
   */
  public static final String MEDIA_TYPE =
      "application/vnd.vmware.vidm.usergroup.broker.directory+json";

  /**
   * Null until set, since no default is assigned.
   */
  private UUID id;

  private String name;

  /**
   * As a Set, a domain given twice is kept only once.
   */
  private Set<String> domains;

  private String defaultDomain;

  /**
   * Held as free text, so an unknown value can be stored and is rejected only when the constraint
   * on getSource is run.
   */
  private String source;

  /**
   * Free text, like source, and checked only by the constraint on getType.
   */
  private String type;

  /**
   * A primitive, so it is false when absent and never null. The nullable Boolean below stays null
   * when unset, which is different from false.
   */
  private boolean deleteInProgress;

  /**
   * Feeds the name constraint and the schema maxLength on getName.
   */
  public static final int DIRECTORY_NAME_MAXIMUM_LENGTH = 128;

  private Boolean preProvisionedGroupsEnabled;

  /**
   * Null and empty are different states here: null means no list was supplied.
   */
  private List<PreProvisionedGroupsTO> preProvisionedGroups;

  /**
   * Null unless a caller sets it.
   */
  private UUID ldapConfigUUid;

  /**
   * The schema marks this read-only, but the setter still accepts any value, so the annotation
   * only shapes the documentation.
   */
  @JsonProperty("id")
  @Schema(description = "The unique identifier of the directory",
      accessMode = Schema.AccessMode.READ_ONLY)
  public UUID getId() {
    return id;
  }

  public void setId(UUID id) {
    this.id = id;
  }

  /**
   * The length check and the documented maxLength both use the same constant, so both change
   * together. A name of 129 characters fails the constraint, and one of 128 passes it.
   */
  @JsonProperty("name")
  @Schema(
      description =
          "User provided directory name. This must be unique. The allowed symbols are letters in any language, digits (0-9), space and -_",
      maxLength = DIRECTORY_NAME_MAXIMUM_LENGTH,
      example = "my_dir 1",
      extensions = {@Extension(name = "x-patching", properties = {
          @ExtensionProperty(name = "patchable", value = "true"),
          @ExtensionProperty(name = "allow-empty", value = "false")})})
  @FriendlyNameConstraint(max = DIRECTORY_NAME_MAXIMUM_LENGTH,
      message = "broker.directory.name.invalid")
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  /**
   * The domain constraint is on the type argument, so it checks each element of the set, not the
   * set. If the set itself is null, no element is checked.
   */
  @JsonProperty("domains")
  @ArraySchema(
      schema = @Schema(description = "Directory domain names"),
      arraySchema = @Schema(
          description = "List of directory domain names",
          example = "[\"domain1\", \"domain2\"]"),
      extensions = {@Extension(name = "x-patching", properties = {
          @ExtensionProperty(name = "patchable", value = "true"),
          @ExtensionProperty(name = "allow-empty", value = "false")})})
  public Set<@DomainConstraint(max = 100, message = "broker.directory.invalid.domain") String> getDomains() {
    return domains;
  }

  /**
   * Keeps the caller's set reference, so later changes to that set show through getDomains.
   */
  public void setDomains(Set<String> domains) {
    this.domains = domains;
  }

  /**
   * The constraint checks only the format and length of this value. Nothing in this class checks
   * that it is one of the domains in the set.
   */
  @JsonProperty("default_domain")
  @Schema(
      description =
          "The default domain is required when users and groups are provisioned from an external "
              + "directory without a domain. If the default domain is not set when the directory "
              + "is created and the domain name is not synced from the external directory, user "
              + "records in the directory will not have the domain attribute associated with the "
              + "record and underlying services that rely on the domain attribute may fail. "
              + "Must be one of the list of domain names. "
              + "Note that the field is not returned in list directories API.",
      maxLength = 100,
      example = "domain1",
      extensions = @Extension(name = "x-patching", properties = @ExtensionProperty(name = "patchable",
          value = "true")))
  @DomainConstraint(max = 100, message = "broker.directory.invalid.defaultdomain")
  public String getDefaultDomain() {
    return defaultDomain;
  }

  public void setDefaultDomain(String defaultDomain) {
    this.defaultDomain = defaultDomain;
  }

  /**
   * Stored as a String and checked against DirectorySourceType. The allowableValues list is
   * written by hand and must match that enum.
   */
  @JsonProperty("source")
  @Schema(description = "The type of the directory source",
      allowableValues = {"AZURE", "PING", "OKTA", "ACCESS", "GENERIC", "LDAP"},
      example = "AZURE",
      extensions = @Extension(name = "x-patching", properties = @ExtensionProperty(name = "patchable",
          value = "true")))
  @EnumConstraint(enumClass = DirectorySourceType.class, message = "directory.source.invalid")
  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  /**
   * The allowableValues list must match DirectoryMedia.DirectoryType, which the constraint checks
   * against.
   */
  @JsonProperty("type")
  @Schema(description = "The type of the directory",
      allowableValues = {"PROVISIONED", "JIT"},
      example = "PROVISIONED")
  @EnumConstraint(enumClass = DirectoryMedia.DirectoryType.class, message = "directory.type.invalid")
  public String getType() {
    return type;
  }

  public void setType(String type) {
    this.type = type;
  }

  /**
   * Read-only in the schema. Because the field is a primitive, this getter always returns true or
   * false, never null.
   */
  @JsonProperty("delete_in_progress")
  @Schema(
      description = "If true, the directory is marked for deletion and will be deleted soon.",
      accessMode = Schema.AccessMode.READ_ONLY)
  public boolean getDeleteInProgress() {
    return deleteInProgress;
  }

  public void setDeleteInProgress(boolean deleteInProgress) {
    this.deleteInProgress = deleteInProgress;
  }

  /**
   * Unlike the group list, this getter has no x-patching extension, so the schema does not list it
   * as patchable.
   */
  @JsonProperty("pre_provisioned_groups_enabled")
  @Schema(description = "To enable pre-provisioned groups, set the parameter to true",
      example = "true")
  public Boolean getPreProvisionedGroupsEnabled() {
    return preProvisionedGroupsEnabled;
  }

  public void setPreProvisionedGroupsEnabled(Boolean preProvisionedGroupsEnabled) {
    this.preProvisionedGroupsEnabled = preProvisionedGroupsEnabled;
  }

  /**
   * Elements are not annotated for validation here, so any checks on the list entries rest with
   * PreProvisionedGroupsTO.
   */
  @JsonProperty("pre_provisioned_groups_list")
  @Schema(description = "List of pre provisioned groups associated with the directory.",
      extensions = {@Extension(name = "x-patching", properties = @ExtensionProperty(name = "patchable",
          value = "true"))})
  public List<PreProvisionedGroupsTO> getPreProvisionedGroups() {
    return preProvisionedGroups;
  }

  /**
   * Stores the list reference exactly as given.
   */
  public void setPreProvisionedGroups(List<PreProvisionedGroupsTO> ppGroups) {
    this.preProvisionedGroups = ppGroups;
  }

  /**
   * The JSON name is ldap_configuration_uuid, whatever the Java member is called.
   */
  @JsonProperty("ldap_configuration_uuid")
  @Schema(description = "Ldap Directory Configuration ID",
      accessMode = Schema.AccessMode.READ_ONLY)
  public UUID getLdapConfigUUid() {
    return ldapConfigUUid;
  }

  public void setLdapConfigUUid(UUID ldapConfigUUid) {
    this.ldapConfigUUid = ldapConfigUUid;
  }

  /**
   * Each with-method calls its setter and then returns this, so calls can be chained. An override
   * of a setter also takes effect through the chain. If the same with-method appears twice in a
   * chain, the last value wins.
   */
  public BrokerDirectoryMedia withId(UUID id) {
    setId(id);
    return this;
  }

  public BrokerDirectoryMedia withName(String name) {
    setName(name);
    return this;
  }

  public BrokerDirectoryMedia withDomains(Set<String> domains) {
    setDomains(domains);
    return this;
  }

  public BrokerDirectoryMedia withDefaultDomain(String defaultDomain) {
    setDefaultDomain(defaultDomain);
    return this;
  }

  /**
   * Takes a plain String rather than the enum, so the chain can store a value the source
   * constraint would later reject.
   */
  public BrokerDirectoryMedia withSource(String directorySourceType) {
    setSource(directorySourceType);
    return this;
  }

  public BrokerDirectoryMedia withType(String type) {
    setType(type);
    return this;
  }

  /**
   * Sets the primitive flag. There is no way to make it unset again, unlike the nullable enabled
   * flag.
   */
  public BrokerDirectoryMedia withDeleteInProgress(boolean isDeleteInProgress) {
    setDeleteInProgress(isDeleteInProgress);
    return this;
  }

  /**
   * Passing null here returns the flag to its unset state.
   */
  public BrokerDirectoryMedia withPreProvisionedGroupsEnabled(Boolean enabled) {
    setPreProvisionedGroupsEnabled(enabled);
    return this;
  }

  /**
   * Shares the caller's list, because it goes through setPreProvisionedGroups.
   */
  public BrokerDirectoryMedia withPreProvisionedGroups(List<PreProvisionedGroupsTO> ppGroups) {
    setPreProvisionedGroups(ppGroups);
    return this;
  }

  /**
   * Sets the value that getLdapConfigUUid exposes, even though the schema marks that property
   * read-only.
   */
  public BrokerDirectoryMedia withLdapConfigUUid(UUID ldapConfigUUid) {
    setLdapConfigUUid(ldapConfigUUid);
    return this;
  }
}
