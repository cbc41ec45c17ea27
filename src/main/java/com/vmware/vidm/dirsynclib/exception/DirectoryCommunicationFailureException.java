/*
 * Builds a runtime exception describing why the server could not reach a directory host, its DNS
 * server or its domain controllers, or could not validate a certificate. Callers create an
 * instance and chain one or more with-methods. Each with-method wraps a message key, and sometimes
 * a named parameter, in a FormattableImpl and passes it through withFormatable, which returns the
 * exception so the chain can end in a throw.
 */
package com.vmware.vidm.dirsynclib.exception;

import com.vmware.vidm.common.exception.Formattable;
import com.vmware.vidm.common.exception.FormattableImpl;
import com.vmware.vidm.common.exception.MultiFormattableRuntimeException;

/**
 * Represents errors occured during communication between directory service (AD/LDAP)
 * and IdM server
 * This includes:
 * <ul>
 * <li>IdM is unable to communicate with directory hosts</li>
 * <li>IdM is unable to communicate with domain controllers</li>
 * <li>IdM is unable to communicate with DNS server</li>
 * <li>Connection with LDAP over SSL failed due to certificate validation errors</li>
 * </ul>
 */
public class DirectoryCommunicationFailureException extends MultiFormattableRuntimeException {

    /**
     * Message key for an unreachable directory host. Both overloads of
     * withCommunicationFailedToDirectoryHost use it and differ only in whether a host parameter is
     * attached.
     */
    public static final String KEY_DC_COMMUNICATION_EXCEPTION
            = "dirsynclib.directory.host.not.reachable";
    public static final String KEY_AUTHENTICATION_NOT_SUPPORTED = "dirsynclib.auth.not.supported";
    public static final String KEY_DNS_COMMUNICATION_EXCEPTION = "dirsynclib.dns.host.not.reachable";
    public static final String KEY_DOMAIN_CONTROLLERS_NOT_FOUND_EXCEPTION = "dirsynclib.dc.not.found";
    public static final String KEY_INVALID_CERTIFICATE_EXCEPTION = "dirsynclib.certificate.invalid";

    @Override
    public DirectoryCommunicationFailureException withFormatable(final Formattable... formattables) {
        // Casts the superclass result to this type so that chained calls can still reach the
        // with-methods declared here.
        return (DirectoryCommunicationFailureException) super.withFormatable(formattables);
    }

    public DirectoryCommunicationFailureException withCommunicationFailedToDirectoryHost(final String host) {
        return withFormatable(new FormattableImpl(KEY_DC_COMMUNICATION_EXCEPTION)
                .addParameter("host", host));
    }

    @SuppressWarnings("WeakerAccess")
    public DirectoryCommunicationFailureException withCommunicationFailedToDirectoryHost() {
        return withFormatable(new FormattableImpl(KEY_DC_COMMUNICATION_EXCEPTION));
    }

    public DirectoryCommunicationFailureException withAuthenticationNotSupported() {
        return withFormatable(new FormattableImpl(KEY_AUTHENTICATION_NOT_SUPPORTED));
    }

    @SuppressWarnings("unused")
    public DirectoryCommunicationFailureException withDomainControllerNotFound() {
        return withFormatable(new FormattableImpl(KEY_DOMAIN_CONTROLLERS_NOT_FOUND_EXCEPTION));
    }

    /**
     * Uses the same key as withDomainControllerNotFound but adds the domain under the parameter
     * name "domain", so the two messages differ only in that parameter.
     */
    public DirectoryCommunicationFailureException withDomainControllerNotFoundForDomain(String domain) {
        return withFormatable(new FormattableImpl(KEY_DOMAIN_CONTROLLERS_NOT_FOUND_EXCEPTION)
                .addParameter("domain", domain));
    }
    public DirectoryCommunicationFailureException withInvalidCertificate() {
        return withFormatable(new FormattableImpl(KEY_INVALID_CERTIFICATE_EXCEPTION));
    }

    @SuppressWarnings("WeakerAccess")
    public DirectoryCommunicationFailureException withCommunicationFailedToDnsServer() {
        return withFormatable(new FormattableImpl(KEY_DNS_COMMUNICATION_EXCEPTION));
    }
}
