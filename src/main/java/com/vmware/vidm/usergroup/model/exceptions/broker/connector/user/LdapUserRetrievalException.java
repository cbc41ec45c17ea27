package com.vmware.vidm.usergroup.model.exceptions.broker.connector.user;

import com.vmware.vidm.common.exception.FormattableRuntimeException;

/**
 * Three fixed failure keys each have their own factory. The public constructor still accepts any
 * other key.
 */
public class LdapUserRetrievalException extends FormattableRuntimeException {

    public static final String KEY_LDAP_AUTHENTICATION_FAILED = "ldap.user.authentication.failure";

    /**
     * Unlike the other two keys in this class, this one uses the dirsynclib prefix rather than
     * ldap.user.
     */
    public static final String KEY_DN_INVALID = "dirsynclib.directory.configuration.dn.invalid";

    public static final String KEY_LDAP_DIRECTORY_CONNECTION_EXCEPTION = "ldap.user.directory.connection.failure";

    public LdapUserRetrievalException(String key) {
        super(key);
    }

    /**
     * Creates the LDAP authentication failure exception
     * 
     * @return the exception
     */
    public static LdapUserRetrievalException withAuthenticationException() {
        return new LdapUserRetrievalException(KEY_LDAP_AUTHENTICATION_FAILED);
    }

    /**
     * Creates the ldap directory connection failure exception
     * 
     * @return the exception
     */
    public static LdapUserRetrievalException withDirectoryConnectionException() {
        return new LdapUserRetrievalException(KEY_LDAP_DIRECTORY_CONNECTION_EXCEPTION);
    }

    /**
     * Creates the exception for an invalid object distinguished name
     * 
     * @return the exception
     */
    public static LdapUserRetrievalException withDirectoryObjectDistinguishedNameInvalid() {
        return new LdapUserRetrievalException(KEY_DN_INVALID);
    }
}
