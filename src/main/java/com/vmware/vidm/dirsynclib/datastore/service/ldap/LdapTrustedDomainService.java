package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapTrustedDomain;

import java.util.List;

/**
 * LDAP trusted domain interface
 */
public interface LdapTrustedDomainService {
    /**
     * To get all the trusted domains present in LDAP
     * @param domainName
     * @param directoryConfiguration
     * @return list of LDAP domains
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapTrustedDomain> getTrustedDomains(String domainName, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
}
