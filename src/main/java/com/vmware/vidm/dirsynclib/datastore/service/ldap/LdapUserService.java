package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;

import java.util.List;

/**
 * LDAP users interface
 */
public interface LdapUserService {

    /**
     * To get the users available in LDAP
     * @param domainName
     * @param searchFilter
     * @param directoryConfiguration
     * @param pageSize
     * @return list of LDAP user object
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapUser> getUsers(String domainName, String searchFilter, DirectoryConfiguration directoryConfiguration, Integer pageSize)
            throws DirectoryConnectionException, QueryException, AuthenticationException;


    /**
     * To get all users from LDAP Directory
     * @param domainName
     * @param directoryConfiguration
     * @return the list of users residing in the Base DN
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapUser> getUsers(String domainName, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
}
