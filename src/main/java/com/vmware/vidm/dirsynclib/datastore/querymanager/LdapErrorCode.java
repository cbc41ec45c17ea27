/*
 * Turns a failed directory or Kerberos login into a specific AuthenticationException subtype that
 * carries a message key. parseLdapError matches substrings of the exception message;
 * parseKrb5Error switches on the Kerberos error code. Both methods always throw and never return
 * normally.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AccountDisabledException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AccountExpiredException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AccountLockException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationTimeoutException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.InvalidPasswordException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.PasswordExpiredException;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

import sun.security.krb5.KrbException;

public class LdapErrorCode {

    /**
     * These message keys are passed to the exceptions that are thrown.
     */
    public static final String AUTH_FAILED = "error.password.authFailed";
    public static final String ERROR_ACCOUNT_LOCKED = "error.password.accountLocked";
    public static final String ERROR_ACCOUNT_DISABLED = "error.password.accountDisabled";
    public static final String ERROR_ACCOUNT_EXPIRED = "error.password.accountExpired";
    public static final String ERROR_PWD_EXPIRED = "error.password.expired";
    public static final String ERROR_PWD_INVALID = "error.password.invalidPassword";
    public static final String ERROR_SERVER_TIMEOUT = "error.password.servertimeout";
    /**
     * These are substrings searched for in LDAP error messages. The reason codes below are checked
     * only when the message also contains the error-code-49 text.
     */
    private static final String LDAP_ERROR_CODE_49 = "error code 49";
    private static final String LDAP_ERROR_ACCOUNT_LOCKED_REASON_CODE = "data 775";
    private static final String LDAP_ERROR_PWD_EXPIRED_MUST_CHANGE_REASON_CODE = "data 773";
    private static final String LDAP_ERROR_PWD_EXPIRED_REASON_CODE = "data 532";
    private static final String LDAP_ERROR_PWD_INVALID_REASON_CODE = "data 52e";
    private static final String LDAP_ERROR_ACCOUNT_DISABLED_REASON_CODE = "data 533";
    private static final String LDAP_ERROR_ACCOUNT_EXPIRED_REASON_CODE = "data 701";

    private LdapErrorCode() {

    }

    /**
     * For example, a message containing "error code 49" and "data 52e" throws
     * InvalidPasswordException. A null or blank message, or one without error code 49, ends in the
     * generic AuthenticationException.
     */
    public static void parseLdapError(@Nonnull Exception e) throws AuthenticationException {

        String errorMessage = e.getMessage();

        if (StringUtils.isNotBlank(errorMessage) && StringUtils
                .contains(errorMessage, LDAP_ERROR_CODE_49)) {

            // The checks run in this order and the first match wins. A message containing both
            // data 775 and data 52e therefore reports a locked account.
            if (StringUtils.contains(errorMessage, LDAP_ERROR_ACCOUNT_LOCKED_REASON_CODE)) {

                throw new AccountLockException(ERROR_ACCOUNT_LOCKED, e);

            } else if (StringUtils.contains(errorMessage, LDAP_ERROR_PWD_EXPIRED_REASON_CODE)
                    || StringUtils.contains(errorMessage, LDAP_ERROR_PWD_EXPIRED_MUST_CHANGE_REASON_CODE)) {

                throw new PasswordExpiredException(ERROR_PWD_EXPIRED, e);

            } else if (StringUtils.contains(errorMessage, LDAP_ERROR_PWD_INVALID_REASON_CODE)) {

                throw new InvalidPasswordException(ERROR_PWD_INVALID, e);

            } else if (StringUtils.contains(errorMessage, LDAP_ERROR_ACCOUNT_EXPIRED_REASON_CODE)) {

                throw new AccountExpiredException(ERROR_ACCOUNT_EXPIRED, e);

            } else if (StringUtils.contains(errorMessage, LDAP_ERROR_ACCOUNT_DISABLED_REASON_CODE)) {

                throw new AccountDisabledException(ERROR_ACCOUNT_DISABLED, e);

            }

        }

        // Reached when no reason code matched, including an error-code-49 message with an unknown
        // reason.
        throw new AuthenticationException(AUTH_FAILED, e);

    }

    public static void parseKrb5Error(@Nonnull KrbException krbException) throws AuthenticationException {

        // Without a KRBError there is no code to inspect. The exception thrown here carries a
        // literal English message instead of a message key.
        if (krbException.getError() == null) {
            throw new AuthenticationException("Authentication failed for the given user name and password", krbException);
        }

        int errorCode = krbException.getError().getErrorCode();

        // Code 23 maps to an expired password, 18 to a locked account, 24 to an invalid password
        // and 60 to the server-timeout key. Any other code gives AUTH_FAILED.
        if (errorCode == 23) {
            throw new PasswordExpiredException(LdapErrorCode.ERROR_PWD_EXPIRED, krbException);
        } else if (errorCode == 18) {
            throw new AccountLockException(LdapErrorCode.ERROR_ACCOUNT_LOCKED, krbException);
        } else if (errorCode == 24) {
            throw new InvalidPasswordException(LdapErrorCode.ERROR_PWD_INVALID, krbException);
        } else if (errorCode == 60) {
            throw new AuthenticationTimeoutException(ERROR_SERVER_TIMEOUT, krbException);
        } else {
            throw new AuthenticationException(LdapErrorCode.AUTH_FAILED, krbException);
        }

    }

}
