package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapContextControls;

import java.util.List;

import org.apache.commons.lang3.tuple.Pair;
import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * LDAP dynamic group interface
 */
public interface LdapDynamicGroupService {

   /**
    * To get the groups for the user identifiers
    * @param domainName
    * @param directoryConfiguration
    * @param groupDnIdentifiers
    * @return list of groups in LDAP
    * @throws DirectoryConnectionException
    * @throws QueryException
    * @throws AuthenticationException
    */
    List<LdapGroup> getGroupsForIdentifiers(@NonNull String domainName, @NonNull DirectoryConfiguration directoryConfiguration, List<String> groupDnIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * To get list of LDAP groups for Identifers without members
     * @param directoryConfiguration
     * @param groupsDn
     * @param groupGuidToProcess
     * @return LDAP group without members
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapGroup> getGroupsWithoutMembersForIdentifiers(final @NonNull DirectoryConfiguration directoryConfiguration,
                                                          final @NonNull String groupsDn,
                                                          final List<String> groupGuidToProcess)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * To get list of LDAP memberOf groups for identifiers without members
     * @param directoryConfiguration
     * @param groupsDn
     * @param memberOfIdentifiers
     * @return LDAP group memberOf attribute without members
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapGroup> getGroupsWithMemberOfWithoutMembersForIdentifiers(final @NonNull DirectoryConfiguration directoryConfiguration,
                                                                      final @NonNull String groupsDn,
                                                                      final List<String> memberOfIdentifiers)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * To get list of LDAP groups for identifiers without members and by modified date
     * @param directoryConfiguration
     * @param groupsDn
     * @param groupIdentifiers
     * @param lastMemberChanged
     * @return LDAP group memberOf attributes without members
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapGroup> getGroupsWithoutMembersForIdentifiersAndModifyDate(final @NonNull DirectoryConfiguration directoryConfiguration,
                                                                       final @NonNull String groupsDn,
                                                                       final List<String> groupIdentifiers,
                                                                       @NonNull String lastMemberChanged)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * To get the all nested groups of identifers using paged request control
     * @param directoryConfiguration
     * @param groupsDn
     * @param identifiers
     * @param contextControls
     * @return list of groups with likely to be deleted attributes
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    Pair<List<LdapGroup>, LdapContextControls> getPagedNestedGroupsForGroupsDn(final @NonNull DirectoryConfiguration directoryConfiguration,
                                                                               final String groupsDn,
                                                                               final List<String> identifiers,
                                                                               final LdapContextControls contextControls)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
}
