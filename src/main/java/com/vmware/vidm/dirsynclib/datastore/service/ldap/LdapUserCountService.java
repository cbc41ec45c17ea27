package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;

import javax.naming.NameNotFoundException;

/**
 * LDAP user count interface
 */
public interface LdapUserCountService {
    /**
     * To get the total count of users in LDAP directory
     * @param domainName
     * @param directoryConfiguration
     * @return total number of user
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     * @throws NameNotFoundException
     */
    public int getUsersCount(String domainName, DirectoryConfiguration directoryConfiguration) throws
            DirectoryConnectionException, QueryException, AuthenticationException, NameNotFoundException;
}
