package com.vmware.vidm.dirsynclib.datastore.configuration;

import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapObject;
import com.vmware.vidm.dirsynclib.datastore.utils.DirectoryUtils;
import com.vmware.vidm.dirsynclib.datastore.utils.SidConverter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.checkerframework.checker.nullness.qual.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Interface for configurable ldap.
 */
public interface LdapConfigurable extends DirectoryConfiguration {

  Logger logger = LoggerFactory.getLogger(LdapConfigurable.class);

  /**
   * @return The bindDN
   */
  @Nullable String getBindDN();

  /**
   * @return The baseDN to perform the search on
   */
  @NonNull String getBaseDN();

  /**
   * @return The credential to authenticate the bindDN
   */
  @Nullable String getBindPassword();

  /**
   * @return The LDAP Url for searching
   */
  @NonNull String getLdapUrl() throws DirectoryConnectionException;

  /**
   * @return The secondary LDAP Url for searching
   */
  String getSecondaryLdapUrl() throws DirectoryConnectionException;

  /**
   * Return the primary attribute to be used to filter
   * the user search
   *
   * @return The name of the attribute
   */
  @NonNull String getUserSearchAttribute();

  /**
   * To identify whether this url belongs to Active Directory Global Catalog
   *
   * @return The identification
   */
  boolean isGlobalCatalog();

  /**
   * @return The list of all of the attributes that should be retrieved as byte[]
   */
  @NonNull List<String> getBinaryAttributeList();

  /**
   * The name of the attribute to be used as an External ID.
   *
   * @return The name of the attribute (MUST BE a Binary Attribute)
   */
  default @NonNull String getExternalIdAttributeName() {
    return LdapObject.DefaultFields.objectGUID.name();
  }

  /**
   * The name of the attribute to be used as an External ID for group.
   *
   * @return The name of the attribute (MUST BE a Binary Attribute)
   */
  default @NonNull String getGroupExternalIdAttributeName() {
    return LdapObject.DefaultFields.objectGUID.name();
  }

  /**
   * Get a function mapping of each binary attribute to a string value.
   *
   * @return The mapping
   */
  default Map<String, Function<Object, String>> attributesToStringMapper(String distinguishedName) {
    // Convert the binary GUID to a hyphenated UUID string.
    Function<Object,String> objectUuidToStringMapper = new Function<Object,String>() {
      @Override
      public String apply(Object object) {
        // The value must already be a byte[], or this throws ClassCastException. The attribute
        // therefore has to be retrieved as binary.
        byte[] externalIdValue = (byte[]) object;
        // The order matters: hex conversion, then the endianness step, and only then hyphenation
        // of the reordered string.
        String uuidString = DirectoryUtils.reverseWindowsNativeIntegerEndianness(
          DirectoryUtils.byteArrayToHexString(externalIdValue), distinguishedName);
        logger.debug("For {}, ExternalIdValue UUID String: {}", distinguishedName, uuidString);
        String hyphenatedUuidString = DirectoryUtils.hyphenateUuidString(uuidString, distinguishedName);
        logger.debug("For {}, ExternalIdValue Hyphenated UUID String: {}", distinguishedName, hyphenatedUuidString);
        return hyphenatedUuidString;

      }
    };

    // A new map is built on every call, so a caller may change it without affecting other callers.
    Map<String, Function<Object, String>> binaryAttributeToStringMap = new HashMap<>();

    //Map objectGUID
    binaryAttributeToStringMap.put(LdapObject.DefaultFields.objectGUID.name(),objectUuidToStringMapper);

    // One SID decoder is shared by objectSid and securityIdentifier.
    Function<Object,String> sidToStringMapper = new Function<Object,String>() {
      @Override
      public String apply(Object object) {
        byte[] sidValue = (byte[]) object;
        return SidConverter.decodeSid(sidValue);
      }
    };
    //map objectSid
    binaryAttributeToStringMap.put(LdapObject.DefaultFields.objectSid.name(), sidToStringMapper);
    //map securityIdentifier
    binaryAttributeToStringMap.put(LdapObject.DefaultFields.securityIdentifier.name(), sidToStringMapper);

    //map mS-DS-ConsistencyGuid
    binaryAttributeToStringMap.put("mS-DS-ConsistencyGuid", objectUuidToStringMapper);

    // Only objectGUID, objectSid, securityIdentifier and mS-DS-ConsistencyGuid have mappers. Any
    // other binary attribute gets none from this map.
    return binaryAttributeToStringMap;
  }

  /**
   * @return The list of attribute names for the User Object entry
   */
  default Set<String> getUserAttributes() {
    // The default is an immutable empty set, so callers must not add to it.
    return Collections.emptySet();
  }

  /**
   * Get a function mapping for non-binary attributes to a string value.
   * IMPORTANT: For Binary attributes, use {@link #attributesToStringMapper}
   *
   * @return The mapping function
   */
  default Function<Object, String> defaultAttributeToStringMapper() {
    // String.valueOf turns null into "null" and a byte[] into its array identity text, not its
    // contents. Binary attributes therefore need the mappers above.
    return String::valueOf;
  }

  /**
   * The name of the attribute to use as the source anchor.
   *
   * @return The name of the attribute
   */
  default String getSourceAnchorAttributeName() {
    return LdapObject.DefaultFields.objectGUID.name();
  }

  /**
   * This method is static, so implementations cannot override the image attribute name.
   */
  static String getImageAttributeName() {
    return "thumbnailPhoto";
  };
}
