package com.vmware.vidm.dirsynclib;

import com.vmware.vidm.dirsynclib.datastore.exceptions.AccountDisabledException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AccountLockException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.exception.DirectoryCommunicationFailureException;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.exception.InvalidDirectoryConfigurationException;
import com.vmware.vidm.dirsynclib.model.directoryconfig.AbstractDirectoryConfiguration;

import java.security.GeneralSecurityException;

import javax.naming.AuthenticationNotSupportedException;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;

/**
 * Maps directory-layer failures to the configuration or communication exceptions reported to
 * callers. Implementations supply handleQueryException for whatever the earlier checks do not
 * match.
 */
public interface AbstractDirectoryServiceExceptionHandler {

    /**
     * By default, this methods throws exceptions in following order: 1. If it is host connectivity exception, then
     * throws host connectivity exceptions like host is not reachable , certificate validation failure with controller,
     * authentication not supported in server. 2. If it is a user authentication failed exception, then throws
     * exceptions with following cause user account is locked out, user account is disabled, user credentials are
     * invalid. 3. Otherwise the exception is passed on to {@link #handleQueryException}.
     */
    default void handleServiceExceptions(Throwable throwable,
            AbstractDirectoryConfiguration abstractDirectoryConfiguration) {

        // The default connection handler throws on every path, so a connection failure never
        // reaches the account checks below.
        if (throwable instanceof DirectoryConnectionException) {
            handleDirectoryConnectionException(throwable, abstractDirectoryConfiguration);
        }
        // These are checked in this order, so a throwable matching several of these types gets the
        // first key listed.
        if (throwable instanceof AccountLockException) {
            throw new InvalidDirectoryConfigurationException().withBindDnUserLocked();
        }
        if (throwable instanceof AccountDisabledException) {
            throw new InvalidDirectoryConfigurationException().withBindDnUserDisabled();
        }
        if (throwable instanceof AuthenticationException) {
            throw new InvalidDirectoryConfigurationException().withBindDnUserCredentialInvalid();
        }
        // If the implementation returns here instead of throwing, this method returns normally and
        // the caller sees no exception.
        handleQueryException(throwable, abstractDirectoryConfiguration);


    }

    void handleQueryException(Throwable throwable, AbstractDirectoryConfiguration abstractDirectoryConfiguration);


    /**
     * It handles only the directory connection exceptions.
     */

    default void handleDirectoryConnectionException(Throwable throwable,
            AbstractDirectoryConfiguration abstractDirectoryConfiguration) {
        // Only the direct cause is inspected. A null cause matches none of the checks and ends in
        // the host communication failure.
        Throwable rootCauseException = throwable.getCause();

        if (rootCauseException instanceof AuthenticationNotSupportedException) {
            throw new DirectoryCommunicationFailureException().withAuthenticationNotSupported();

        }
        if (rootCauseException instanceof DomainControllerNotFoundException) {

            throw new DirectoryCommunicationFailureException().withDomainControllerNotFound();
        }
        if (rootCauseException instanceof GeneralSecurityException) {

            throw new DirectoryCommunicationFailureException().withInvalidCertificate();
        }
        // This must stay after the AuthenticationNotSupportedException check. That type extends
        // NamingException and would otherwise be reported as an invalid distinguished name.
        if (rootCauseException instanceof NamingException) {

            throw new InvalidDirectoryConfigurationException()
                    .withDirectoryObjectDistinguishedNameInvalid(rootCauseException.getMessage());

        }
        if (StringUtils.isNotBlank(abstractDirectoryConfiguration.getDomainControllerHost())) {

            // For example, host "dc01" and port 636 give "dc01:636".
            String directoryHostPort = abstractDirectoryConfiguration.getDomainControllerHost() + ":"
                    + abstractDirectoryConfiguration.getDomainControllerPort();
            throw new DirectoryCommunicationFailureException()
                    .withCommunicationFailedToDirectoryHost(directoryHostPort);
        }

        throw new DirectoryCommunicationFailureException().withCommunicationFailedToDirectoryHost();
    }

}
