package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;

import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * LDAP dynamic user interface
 */
public interface LdapDynamicUserService {

    /**
     * To get the Users for user identifiers
     * @param directoryConfiguration
     * @param userDnIdentifiers
     * @return list of user object in LDAP
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapUser> getUsersForIdentifiers(@NonNull DirectoryConfiguration directoryConfiguration,
                                                          @NonNull List<String> userDnIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * To get the Users for user Dn identifiers
     * @param directoryConfiguration
     * @param userDnIdentifiers
     * @param domainName
     * @return List of user objects present in LDAP
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapUser> getUsersForDnIdentifiers(@NonNull DirectoryConfiguration directoryConfiguration,
                                                            @NonNull List<String> userDnIdentifiers,
                                                            @NonNull String domainName)
            throws DirectoryConnectionException, QueryException,AuthenticationException;

    /**
     * To get the users with GUID and memberOf properties
     * @param directoryConfiguration
     * @param groupsDn
     * @param identifiers
     * @param contextControls
     * @return LPAP user objects
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     * @throws IOException
     */
    Pair<List<LdapUser>, LdapContextControls> getUsersMembersOfGroupIdentifiers(final @NonNull DirectoryConfiguration directoryConfiguration,
                                                         final String groupsDn,
                                                         final List<String> identifiers,
                                                         final LdapContextControls contextControls)
            throws DirectoryConnectionException, QueryException, AuthenticationException, IOException;


    /**
     * To get the Users for user Dn identifiers and modified date
     * @param directoryConfiguration
     * @param lastMemberChanged
     * @param domainName
     * @param userIdentifiers
     * @return List of user objects present in LDAP
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapUser> getUsersForDnIdentifiersAndModifyDate(@NonNull DirectoryConfiguration directoryConfiguration,
                                                         @NonNull List<String> userIdentifiers,
                                                         @NonNull String lastMemberChanged,
                                                         @NonNull String domainName)
            throws DirectoryConnectionException, QueryException,AuthenticationException;



}
