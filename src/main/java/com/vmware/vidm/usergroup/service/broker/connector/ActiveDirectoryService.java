package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBindingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryCommunicationFailureException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryUserNotFoundException;

/**
 * In ActiveDirectoryServiceImpl, connectToLdap uses a secondary host only as a fallback after a
 * communication failure. validateConnectToLdap instead requires the primary host, and the
 * secondary if set, to pass. The exceptions in the throws clauses are unchecked, since the
 * implementation throws them without declaring them, so callers are not forced to handle them.
 */
public interface ActiveDirectoryService {
    /**
     * Establish connection to Active Directory using a {@link LdapDirectoryConfig}.
     *
     * @param ldapDirectoryConfig The LDAP directory configuration
     * @throws LdapDirectoryBindingException if bind operation fails
     * @throws LdapDirectoryCommunicationFailureException If connection to AD fails
     */
    void connectToLdap(LdapDirectoryConfig ldapDirectoryConfig) throws LdapDirectoryBindingException,
            LdapDirectoryCommunicationFailureException;

    /**
     * Establish connection to Active Directory using a {@link LdapDirectoryConfig}, only used for validating
     * connection to Active Directory.
     *
     * @param ldapDirectoryConfig The LDAP directory configuration
     * @throws LdapDirectoryBindingException if bind operation fails
     * @throws LdapDirectoryCommunicationFailureException If connection to AD fails
     */
    void validateConnectToLdap(LdapDirectoryConfig ldapDirectoryConfig)
            throws LdapDirectoryBindingException, LdapDirectoryCommunicationFailureException;

    /**
     * Establish connection to Active Directory and retrieve the LDAP user with all of its attributes.
     *
     * @param ldapDirectoryConfig          The LDAP directory configuration
     * @param activeDirectoryCredentials   The credentials needed to perform JIT Authentication
     * @return LdapUser
     * @throws LdapDirectoryCommunicationFailureException If connection to AD fails
     * @throws LdapDirectoryUserNotFoundException If no user that matches the userIdentifier is found.
     */
    LdapUser retrieveLdapUserByUserSearchAttribute(LdapDirectoryConfig ldapDirectoryConfig,
                                                   ActiveDirectoryCredentials activeDirectoryCredentials)
            throws LdapDirectoryCommunicationFailureException, LdapDirectoryUserNotFoundException;
}
