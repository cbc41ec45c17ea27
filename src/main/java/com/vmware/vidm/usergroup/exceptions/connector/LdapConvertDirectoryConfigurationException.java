/*
 * Reports that an LDAP directory configuration could not be converted. It keeps a fixed message
 * key and the directory's base DN as the "baseDn" parameter.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapConvertDirectoryConfigurationException extends FormattableRuntimeException {

  public static final String LDAP_CONVERT_DIRECTORY_CONFIG_FAILURE =
      "ldap.convert.directory.config.failed";
  public static final String PARAM_BASE_DN =
      "baseDn";

  private LdapConvertDirectoryConfigurationException(final String key) {
    super(key);
  }

  /**
   * The private constructor makes this factory the only creation path, so every instance carries a
   * base DN parameter.
   */
  public static LdapConvertDirectoryConfigurationException withLdapDirectoryBaseDn(
      final String baseDn) {
    return (LdapConvertDirectoryConfigurationException) new LdapConvertDirectoryConfigurationException(LDAP_CONVERT_DIRECTORY_CONFIG_FAILURE)
        .addParameter(PARAM_BASE_DN, baseDn);
  }
}
