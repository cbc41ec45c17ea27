/*
 * Reports a failed update of an LDAP directory configuration identified by its UUID. The factory
 * stores the UUID under the "id" parameter beside a fixed message key.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

import java.util.UUID;

public class LdapDirectoryConfigurationUpdateException extends FormattableRuntimeException {

  public static final String LDAP_DIR_CONFIG_UPDATE_FAILURE =
      "ldapdirectoryconfig.update.failure";
  public static final String PARAM_ID =
      "id";

  private LdapDirectoryConfigurationUpdateException(final String key) {
    super(key);
  }

  public static LdapDirectoryConfigurationUpdateException withLdapDirectoryConfigId(
      final UUID id) {
    // The UUID object itself is handed to addParameter, so turning it into text is left to the
    // base class.
    return (LdapDirectoryConfigurationUpdateException) new LdapDirectoryConfigurationUpdateException(LDAP_DIR_CONFIG_UPDATE_FAILURE)
        .addParameter(PARAM_ID, id);
  }

}
