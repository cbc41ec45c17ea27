/*
 * Describes two LDAP domain mismatch failures. One is general and names the target domain; the
 * other concerns the global catalog and carries no parameters.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDomainsMismatchException extends FormattableRuntimeException {

  public static final String LDAP_DOMAIN_MISMATCH_FAILURE = "ldap.domains.mismatch.failed";
  public static final String LDAP_GC_DOMAIN_MISMATCH_FAILURE = "ldap.gc.domains.mismatch.failed";
  public static final String PARAM_TARGET_DOMAIN = "targetDomain";

  /**
   * Unlike most sibling exceptions, this constructor is public, so callers can also create one
   * with any key directly.
   */
  public LdapDomainsMismatchException(String message) {
    super(message);
  }

  public static LdapDomainsMismatchException withMismatchDomainException(
      final String targetDomain) {
    return (LdapDomainsMismatchException) new LdapDomainsMismatchException(LDAP_DOMAIN_MISMATCH_FAILURE)
        .addParameter(PARAM_TARGET_DOMAIN, targetDomain);
  }

  /**
   * No parameter is added, so no cast is needed, and the message for this key cannot refer to a
   * target domain.
   */
  public static LdapDomainsMismatchException withGcMismatchDomainException() {
    return new LdapDomainsMismatchException(LDAP_GC_DOMAIN_MISMATCH_FAILURE);
  }

}
