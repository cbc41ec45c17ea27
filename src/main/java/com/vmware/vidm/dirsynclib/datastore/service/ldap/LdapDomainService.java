package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapDomain;

/**
 * LDAP domain interface
 */
public interface LdapDomainService {

    /**
     * To get LDAP domain object
     * @param domainName
     * @param directoryConfiguration
     * @return LDAP domain object
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    LdapDomain getDomainObject(String domainName, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
}
