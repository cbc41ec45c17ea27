package com.vmware.vidm.dirsynclib.datastore.service.ldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthCredential;

import org.checkerframework.checker.nullness.qual.NonNull;

/**
 * LDAP authentication interface
 */
public interface LdapAuthenticationService {

    /**
     * To authenticate the Domain name and credential
     * @param authCredential
     * @param directoryConfiguration
     * @throws AuthenticationException
     * @throws DirectoryConnectionException
     */
    void authenticate(@NonNull AuthCredential authCredential,
                      @NonNull DirectoryConfiguration directoryConfiguration) throws
                                                                AuthenticationException,
                                                                DirectoryConnectionException;
}
