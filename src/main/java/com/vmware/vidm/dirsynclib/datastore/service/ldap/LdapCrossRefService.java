package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.QueryException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapCrossRef;

import java.util.List;

/**
 * LDAP cross reference interface
 */
public interface LdapCrossRefService {
    /**
     * To get the properties of Ldap cross references
     * @param domainName
     * @param directoryConfiguration
     * @return LDAP Cross references
     * @throws DirectoryConnectionException
     * @throws QueryException
     * @throws AuthenticationException
     */
    List<LdapCrossRef> getCrossRefs(String domainName, DirectoryConfiguration directoryConfiguration)
            throws DirectoryConnectionException, QueryException, AuthenticationException;
}
