/*
 * Builds a runtime exception for a directory configuration that fails validation. The causes are
 * bad bind credentials, a locked or disabled bind user, an invalid distinguished name or domain
 * name, or a password that is too short. Callers chain with-methods; each wraps one message key,
 * sometimes with a domain or reason parameter, in a FormattableImpl and passes it through
 * withFormatable.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Represents errors occured during directory configuration validation
 * This includes:
 * <ul>
 *     <li>Invalid authentication parameters (username/password)</li>
 *     <li>Invalid DN</li>
 * </ul>
 */
public class InvalidDirectoryConfigurationException extends MultiFormattableRuntimeException {

    public static final String KEY_BIND_DN_CREDENTIAL_INVALID
            = "dirsynclib.directory.configuration.bindDn.credential.invalid";
    public static final String KEY_BIND_DN_USER_LOCKED
            = "dirsynclib.directory.configuration.bindDn.user.locked";
    public static final String KEY_BIND_DN_USER_DISABLED
            = "dirsynclib.directory.configuration.bindDn.user.disabled";
    public static final String KEY_DN_INVALID
            = "dirsynclib.directory.configuration.dn.invalid";
    /**
     * Unlike the other keys in this class, this one has no dirsynclib prefix.
     */
    public static final String KEY_FIPS_PASSWORD_INVALID
            = "error.password.insufficient.length";
    public static final String KEY_BIND_DN_CREDENTIAL_INVALID_KERBEROS
            = "dirsynclib.directory.configuration.bindDn.credential.invalid.kerberos";
    public static final String KEY_DOMAIN_NAME_INVALID
            = "dirsynclib.domain.name.invalid";

    /**
     * Shared parameter names. "domain" is used by both the Kerberos credential message and the
     * domain-name message, and "reason" carries the text of the DN error.
     */
    public static final String PARAMETER_DOMAIN = "domain";
    public static final String PARAMETER_REASON = "reason";

    @Override
    public InvalidDirectoryConfigurationException withFormatable(final Formattable... formattables) {
        // Narrowing cast, so that chained calls return this subclass and can reach its
        // with-methods.
        return (InvalidDirectoryConfigurationException) super.withFormatable(formattables);
    }

    public InvalidDirectoryConfigurationException withBindDnUserCredentialInvalid() {
        return withFormatable(new FormattableImpl(KEY_BIND_DN_CREDENTIAL_INVALID));
    }

    @SuppressWarnings("unused")
    public InvalidDirectoryConfigurationException withBindDnUserLocked() {
        return withFormatable(new FormattableImpl(KEY_BIND_DN_USER_LOCKED));
    }

    @SuppressWarnings("unused")
    public InvalidDirectoryConfigurationException withBindDnUserDisabled() {
        return withFormatable(new FormattableImpl(KEY_BIND_DN_USER_DISABLED));
    }

    /**
     * Uses the Kerberos variant of the credential key instead of KEY_BIND_DN_CREDENTIAL_INVALID
     * and adds the domain whose credentials failed.
     */
    @SuppressWarnings("unused")
    public InvalidDirectoryConfigurationException withBindDnUserCredentialInvalidForDomain(final String domain) {
        return withFormatable(new FormattableImpl(KEY_BIND_DN_CREDENTIAL_INVALID_KERBEROS)
                .addParameter(PARAMETER_DOMAIN, domain));
    }

    /**
     * Stores the caller's message text as the reason parameter, so the detail of the DN failure
     * travels with the exception.
     */
    @SuppressWarnings("unused")
    public InvalidDirectoryConfigurationException withDirectoryObjectDistinguishedNameInvalid(final String message) {
        return withFormatable(new FormattableImpl(KEY_DN_INVALID)
                .addParameter(PARAMETER_REASON, message));
    }

    @SuppressWarnings("unused")
    public InvalidDirectoryConfigurationException withFipsPasswordInvalid() {
        return withFormatable(new FormattableImpl(KEY_FIPS_PASSWORD_INVALID));
    }

    /**
     * Shares PARAMETER_DOMAIN with the Kerberos credential method but uses its own key, so the two
     * messages can be told apart only by key.
     */
    @SuppressWarnings("unused")
    public InvalidDirectoryConfigurationException withDomainNameInvalid(final String domain) {
        return withFormatable(new FormattableImpl(KEY_DOMAIN_NAME_INVALID)
                .addParameter(PARAMETER_DOMAIN, domain));
    }

}
