package com.vmware.vidm.dirsynclib.datastore.querymanager;

/**
 * Nomenclature NAMESPACE = STORE + LOCAL_PART Example STORE = domain.net LOCAL_PART = AD_LOCAL_PART@AD_STORE OR
 * openldap_local_part
 */

public interface SpecialCharacterFilter {
    /**
     * Performs escaping for special characters in DN from filtered LDAP query constructed by user.
     *
     * @param sidValue object sid value
     * @return escaped string
     */
    String escapeForTargetDn(String sidValue);

    /**
     * Converts domain name to DN format to construct the LDAP query filter List<String> (example dc=domain,dc=net) Performs
     * escaping for special chars.
     *
     * @param sidValue object
     * @return escaped string
     */
    String escapeForFilterDn(String sidValue);

}
