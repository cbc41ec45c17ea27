package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapGroup;

import java.util.List;

/**
 * LDAP group interface
 */
public interface LdapGroupService {
    /**
     * To get the groups present in LDAP domain
     * @param domainName
     * @param attributes
     * @param directoryConfiguration
     * @return List of LDAP Groups
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapGroup> getGroups(String domainName, int attributes, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;

    /**
     * To get the group belonging to particular LDAP domain
     * @param domainName
     * @param groupNameToSearch
     * @param attributes
     * @param directoryConfiguration
     * @return List of LDAP Groups
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapGroup> getGroupsByName(String domainName, String groupNameToSearch, int attributes,  DirectoryConfiguration directoryConfiguration)
          throws DirectoryConnectionException, QueryException, AuthenticationException;
}
