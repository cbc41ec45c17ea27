package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapRootDse;

/**
 * LDAP root DSE interface
 */
public interface LdapRootDseService {
    /**
     * To get the properties of LDAP root DSE
     * @param domainName
     * @param directoryConfiguration
     * @return properties of LDAP root DSE
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    LdapRootDse getRootDse(String domainName, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
}
