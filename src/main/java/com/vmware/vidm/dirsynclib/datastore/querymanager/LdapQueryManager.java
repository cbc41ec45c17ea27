/*
 * Declares what a directory backend offers: a one-shot search, a paged search, credential checks,
 * attribute modification, and a default helper that escapes a DN used as a search base. Both
 * searches take an LdapQueryRequest, which bundles the target DN, filter, scope and directory
 * configuration. The paged search returns the response paired with the controls for the next page.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.SizeExceedsException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthCredential;

import javax.naming.NamingException;
import javax.naming.directory.ModificationItem;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * The LdapQueryManager provide a basic inteface to directories.
 */
public interface LdapQueryManager {

    LdapQueryResponse query(@NonNull LdapQueryRequest queryOptions)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException;

    /**
     * Returns one page of results paired with controls for the following call. Unlike the request,
     * the controls argument is not marked NonNull.
     */
    Pair<LdapQueryResponse, LdapContextControls> pagedQuery(
            @NonNull LdapQueryRequest queryOptions,
            LdapContextControls ldapContextControls)
            throws DirectoryConnectionException, AuthenticationException, SizeExceedsException;

    void authenticate(@NonNull AuthCredential authCredential,
                      @NonNull DirectoryConfiguration directoryConfiguration)
            throws AuthenticationException, DirectoryConnectionException;

    /**
     * Gets the filter for this configuration from SpecialCharacterFilterFactory and applies its
     * target-DN escaping, not its filter-value escaping.
     */
    default String escapedSearchDNSpecialChars(DirectoryConfiguration directoryConfiguration, String searchDN) {

        return SpecialCharacterFilterFactory.getSpecialCharacterFilter(directoryConfiguration).escapeForTargetDn(searchDN);

    }

    /**
     * Applies the modifications to the entry at targetDN. Unlike the queries, this method may also
     * throw a raw NamingException.
     */
    void modifyAttributes(@NonNull DirectoryConfiguration directoryConfiguration, ModificationItem[] modificationItems, String targetDN)
            throws DirectoryConnectionException, AuthenticationException, NamingException;
}
