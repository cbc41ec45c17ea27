/*
 * Runs a directory operation supplied as a callback. If the operation fails with a connection-type
 * exception, it reports the affected domains as failed to the domain controller lookup service and
 * runs the operation once more. Each overload covers one callback shape: context creation, search,
 * paged search, Kerberos subject login and password change. A second failure is rethrown to the
 * caller, and other exceptions propagate on the first attempt.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency.retry;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryRequest;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryResponse;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.JndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.resiliency.DomainResiliencyManager;
import com.vmware.vidm.dirsynclib.dc.DomainControllerLookupService;
import com.vmware.vidm.dirsynclib.exception.DomainControllerNotFoundException;
import com.vmware.vidm.dirsynclib.exception.NotInitializedException;

import javax.annotation.Nonnull;
import javax.naming.NamingException;
import javax.security.auth.Subject;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.directory.server.kerberos.changepwd.exceptions.ChangePasswordException;

public class DcLookupRetry {

    /**
     * Total attempts, first try included. Every overload rethrows when the index is above 0, so a
     * value above 2 would still stop after the second attempt.
     */
    private static final Integer DC_LOOKUP_RETRY_COUNT = 2;

    public JndiQueryManager.WrappedLdapContext apply(LdapContextFunction fn,
                                                      AbstractLdapConfiguration ldapDirectoryConfiguration) throws DirectoryConnectionException,
                                                      AuthenticationException, UnexpectedDataException {

        for (int i = 0; i < DC_LOOKUP_RETRY_COUNT; i++) {
            try {
                return fn.apply(ldapDirectoryConfiguration);
            } catch (DirectoryConnectionException e) {
                // On attempt 0 the failure is reported and the loop retries; on attempt 1 the same
                // exception is rethrown. With a count of 2, the loop therefore always returns or
                // throws.
                if (i > 0)
                {
                    throw e;
                }
                DomainResiliencyManager.invokeOnFailure(ldapDirectoryConfiguration);
            }
        }
        // Reached only if DC_LOOKUP_RETRY_COUNT is below 1. The other overloads' fallbacks (empty
        // response, empty pair, new Subject, null) behave the same way.
        return null;
    }


    public LdapQueryResponse apply(SearchFunction fn, LdapQueryRequest ldapQueryRequest) throws
        SizeExceedsException, DirectoryConnectionException, AuthenticationException {

        for (int i = 0; i < DC_LOOKUP_RETRY_COUNT; i++) {
            try {
                return fn.apply(ldapQueryRequest);
            } catch (DirectoryConnectionException e) {
                if (i > 0)
                {
                    throw e;
                }
                // The domains come from the configuration carried by the request itself, since
                // this overload receives no separate configuration.
                DomainResiliencyManager.invokeOnFailure(ldapQueryRequest.getDirectoryConfiguration());
            }
        }
        return LdapQueryResponse.emptyInstance();
    }


    public Pair<LdapQueryResponse, LdapContextControls> apply(PagedSearchFunction fn, Pair<LdapQueryRequest, LdapContextControls> ldapQueryRequestWithControls)
            throws SizeExceedsException, DirectoryConnectionException, AuthenticationException {

        for (int i = 0; i < DC_LOOKUP_RETRY_COUNT; i++) {
            try {
                return fn.apply(ldapQueryRequestWithControls);
            } catch (DirectoryConnectionException e) {
                if (i > 0)
                {
                    throw e;
                }
                // The configuration is read from the request on the left of the pair; the controls
                // on the right play no part in the failure report.
                DomainResiliencyManager.invokeOnFailure(ldapQueryRequestWithControls.getLeft().getDirectoryConfiguration());
            }
        }
        // The fallback pairs an empty response with null controls.
        return Pair.of(LdapQueryResponse.emptyInstance(), null);
    }

    public Subject apply(KerberosAuthSubjectFunction kerberosAuthSubjectFunction,
                              String upnName,
                              String password,
                              DirectoryConfiguration ldapDirectoryConfiguration)
            throws DirectoryConnectionException, AuthenticationException {

        for (int i = 0; i < DC_LOOKUP_RETRY_COUNT; i++) {
            try {
                // The configuration is not passed to the callback; it serves only to find the
                // domains to report.
                return kerberosAuthSubjectFunction.apply(upnName, password);
            } catch (DirectoryConnectionException e) {
                if (i > 0)
                {
                    throw e;
                }
                DomainResiliencyManager.invokeOnFailure(ldapDirectoryConfiguration);
            }
        }
        return new Subject();
    }

    public <T, R> R apply(ChangePasswordFunction<T, R> fn, T userPasswordInfo, @Nonnull final String domain)
            throws ChangePasswordException, DomainControllerNotFoundException, NotInitializedException, DirectoryConnectionException,
            AuthenticationException, NamingException {
        for (int i = 0; i < DC_LOOKUP_RETRY_COUNT; i++) {
            try {
                return fn.apply(userPasswordInfo);
            } catch (DomainControllerNotFoundException | NotInitializedException | ChangePasswordException e) {
                if (i > 0) {
                    throw e;
                }
                // Reports the caller-supplied domain directly to the singleton service, so a
                // service installed through DomainResiliencyManager's test setter does not see
                // this call.
                DomainControllerLookupService.getInstance().onFailure(domain);
            }
        }
        return null;
    }
}
