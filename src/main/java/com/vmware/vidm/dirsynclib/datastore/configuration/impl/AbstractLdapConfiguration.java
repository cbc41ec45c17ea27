/*
 * Holds the bind credentials, base DN and attribute-name settings used by the LDAP configurations,
 * and answers the LdapConfigurable queries from them. The constructor fills the fields, and the
 * chaining with* methods or plain setters then change them on the same instance. The subclasses
 * shown add how the server URL is built, and may override isGlobalCatalog, which in turn changes
 * what getBaseDN reports.
 */
package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.google.common.collect.Sets;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.SerializationUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;

public abstract class AbstractLdapConfiguration implements LdapConfigurable {
  protected static final String LDAP_PROTOCOL_PREFIX = "ldap";
  private String bindDN;
  private String bindPwd;
  private String baseDN;
  private Set<String> userAttributeMappings = new HashSet<>();
  private String userSearchAttribute;
  /**
   * The source anchor and the object UUID attribute both start as objectGUID, but they are
   * separate fields, so changing one leaves the other as it was.
   */
  private String sourceAnchorAttributeName = LdapObject.DefaultFields.objectGUID.name();
  private static final String DEFAULT_EXTERNAL_ID_ATTRIBUTE = LdapObject.DefaultFields.objectGUID.name();
  private String objectUuidAttribute = DEFAULT_EXTERNAL_ID_ATTRIBUTE;

  /**
   * Leaves credentials and base DN null; subclasses that use it fill them afterwards through
   * setters.
   */
  protected AbstractLdapConfiguration() {}

  public AbstractLdapConfiguration(String bindDN, String bindPwd, String baseDN) {
    this.bindDN = bindDN;
    this.baseDN = baseDN;
    this.bindPwd = bindPwd;
  }

  /**
   * Each with* method overwrites the field on this same object and returns it, so calls can be
   * chained after construction; a null base DN is accepted.
   */
  public AbstractLdapConfiguration withCustomBaseDN(@Nullable String baseDN) {
    this.baseDN = baseDN;
    return this;
  }

  public AbstractLdapConfiguration withUserAttributeMappings(Set<String> userAttributeMappings) {
    this.userAttributeMappings = userAttributeMappings;
    return this;
  }

  public AbstractLdapConfiguration withSourceAnchorAttributeName(String sourceAnchorAttributeName) {
    this.sourceAnchorAttributeName = sourceAnchorAttributeName;
    return this;
  }

  public AbstractLdapConfiguration withObjectUuidAttribute(String objectUuidAttribute) {
    this.objectUuidAttribute = objectUuidAttribute;
    return this;
  }

  public AbstractLdapConfiguration withCustomCredentials(@Nullable String bindDN, @Nullable String bindPwd) {
    this.bindDN = bindDN;
    this.bindPwd = bindPwd;
    return this;
  }

  @Override
  public String getBindDN() {
    return bindDN;
  }

  @Override
  public String getBaseDN() {
    // a global catalog is searched from the root
    return isGlobalCatalog() ? "" : baseDN;
  }

  @Override
  public String getBindPassword() {
    return bindPwd;
  }

  public void setBindPassword(String bindPwd) {
    this.bindPwd = bindPwd;
  }

  public void setBaseDN(String baseDN) {
    this.baseDN = baseDN;
  }

  public String getObjectUuidAttribute() {
    return objectUuidAttribute;
  }

  public void setObjectUuidAttribute(String objectUuidAttribute) {
    this.objectUuidAttribute = objectUuidAttribute;
  }

  @Override
  public String getUserSearchAttribute() {
    return userSearchAttribute;
  }

  public void setUserSearchAttribute(String userSearchAttribute) {
    this.userSearchAttribute = userSearchAttribute;
  }

  @Override
  public String getSourceAnchorAttributeName() {
    return sourceAnchorAttributeName;
  }

  /**
   * Makes a deep copy through Java serialization, so subclass fields such as certificates are
   * copied too, and every field must be serializable.
   */
  @Override
  public Object clone() {
    return SerializationUtils.clone(this);
  }

  /**
   * An empty mapping set falls back to the interface default; a non-empty one is returned as the
   * same Set object that was passed to withUserAttributeMappings, not a copy.
   */
  @Override
  public Set<String> getUserAttributes() {
    return userAttributeMappings.isEmpty() ? LdapConfigurable.super.getUserAttributes() : userAttributeMappings;
  }

  /**
   * The external id is read from the object UUID attribute, so withObjectUuidAttribute and
   * setObjectUuidAttribute both change it.
   */
  @Override
  public String getExternalIdAttributeName() {
    return getObjectUuidAttribute();
  }

  /**
   * Builds a fresh list on each call from a HashSet, so duplicates collapse and the order is not
   * fixed. With the default anchor objectGUID the list has four entries, an anchor of
   * employeeNumber makes five, and a null anchor is skipped.
   */
  @Override
  public @NonNull List<String> getBinaryAttributeList() {
    Set<String> binaryAttrs = Sets.newHashSet(LdapObject.DefaultFields.objectSid.name(),
                                              LdapObject.DefaultFields.securityIdentifier.name(),
                                              LdapObject.DefaultFields.objectGUID.name(),
                                              "mS-DS-ConsistencyGuid"
    );
    if (getSourceAnchorAttributeName() != null) {
      binaryAttrs.add(getSourceAnchorAttributeName());
    }
    return new ArrayList<>(binaryAttrs);
  }

  /**
   * Always false here; HostPortFixedDirectoryConfiguration overrides it with a settable flag.
   */
  @Override
  public boolean isGlobalCatalog() {
    return false;
  }

}
