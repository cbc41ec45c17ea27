/*
 * Reports that the domains of an LDAP directory could not be retrieved. It stores the directory's
 * base DN under "baseDn" next to a fixed message key, and only the static factory can create it.
 */
package com.vmware.vidm.usergroup.exceptions.connector;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

public class LdapDomainsRetrievalException extends FormattableRuntimeException {

  public static final String LDAP_DOMAIN_RETRIEVAL_FAILURE = "ldap.domains.retrieval.failed";
  public static final String PARAM_BASE_DN = "baseDn";

  private LdapDomainsRetrievalException(final String key) {
    super(key);
  }

  public static LdapDomainsRetrievalException withLdapDirectoryBaseDn(final String baseDn) {
    return (LdapDomainsRetrievalException) new LdapDomainsRetrievalException(LDAP_DOMAIN_RETRIEVAL_FAILURE)
        .addParameter(PARAM_BASE_DN, baseDn);
  }
}
