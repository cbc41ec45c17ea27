/*
 * Connects to LDAP or Active Directory servers to check bind credentials, and looks up a single
 * user. For fixed-host configurations, prepareLdapContextAndConnect opens a JNDI directory context
 * directly, using an environment built by prepareEnvironment. DNS-lookup configurations are
 * instead converted to a DirectoryConfiguration and passed to the authentication service. User
 * retrieval converts the configuration the same way, then picks the OpenLDAP or the generic LDAP
 * query service by configuration type. Naming and data-store exceptions are translated into the
 * binding, communication-failure and user-not-found exceptions declared by the interface.
 */
package com.vmware.vidm.usergroup.service.broker.connector;

import com.vmware.vidm.dirsynclib.authentication.UserQueryServiceForLdapImpl;
import com.vmware.vidm.dirsynclib.authentication.UserQueryServiceForOpenLdapImpl;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryQueryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthCredential;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.LdapUser;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.SslQueryManagerUtil;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapAuthenticationService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.usergroup.model.broker.connector.ActiveDirectoryCredentials;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfig;
import com.vmware.vidm.usergroup.model.broker.connector.LdapDirectoryConfigType;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryBindingException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryCommunicationFailureException;
import com.vmware.vidm.usergroup.model.exceptions.broker.connector.LdapDirectoryUserNotFoundException;
import com.vmware.vidm.usergroup.transformers.DirectoryConfigurationDataStoreTransformer;
import com.vmware.vidm.usergroup.transformers.OpenLdapDirectoryConfigTransformer;

import jakarta.validation.constraints.NotNull;

import java.util.Collections;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.directory.api.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * Service responsible for communicating with Active Directory
 */
@Service
public class ActiveDirectoryServiceImpl implements ActiveDirectoryService {

    private static final Logger log = LoggerFactory.getLogger(ActiveDirectoryServiceImpl.class);
    /**
     * JNDI initial context factory class; the constant below is the JNDI environment key for the
     * connect timeout, whose value is a millisecond count given as a string.
     */
    private static final String CONTEXT_FACTORY_JNDI = "com.sun.jndi.ldap.LdapCtxFactory";
    private static final String CONTEXT_CONNECTION_TIMEOUT = "com.sun.jndi.ldap.connect.timeout";
    private static final String PROTOCOL = "ldap";
    private static final String SECURE_PROTOCOL = "ldaps";
    /**
     * Simple bind: the configured bind DN and password are sent as principal and credentials.
     */
    private static final String AUTHENTICATION_TYPE = "simple";
    /**
     * Used only by retrieveLdapUserByUserSearchAttribute: the OpenLDAP service for OPEN_LDAP
     * configurations, and the other one for every other type.
     */
    private final UserQueryServiceForOpenLdapImpl userQueryServiceForOpenLdap;
    private final UserQueryServiceForLdapImpl userQueryServiceForLdap;
    /**
     * Read only for the connection timeout placed into each JNDI environment.
     */
    private final DirectoryQueryConfiguration directoryQueryConfiguration;

    private final DirectoryConfigurationDataStoreTransformer directoryConfigurationDataStoreTransformer;

    private final OpenLdapDirectoryConfigTransformer openLdapDirectoryConfigTransformer;

    /**
     * Used only for DNS-lookup configurations, which never go through
     * prepareLdapContextAndConnect.
     */
    private final LdapAuthenticationService ldapAuthenticationService;

    public ActiveDirectoryServiceImpl(final UserQueryServiceForOpenLdapImpl userQueryServiceForOpenLdap,
                                      final UserQueryServiceForLdapImpl userQueryServiceForLdap,
                                      final DirectoryQueryConfiguration directoryQueryConfiguration,
                                      final DirectoryConfigurationDataStoreTransformer directoryConfigurationDataStoreTransformer,
                                      final OpenLdapDirectoryConfigTransformer openLdapDirectoryConfigTransformer,
                                      final LdapAuthenticationService ldapAuthenticationService) {
        this.userQueryServiceForOpenLdap = userQueryServiceForOpenLdap;
        this.userQueryServiceForLdap = userQueryServiceForLdap;
        this.directoryQueryConfiguration = directoryQueryConfiguration;
        this.directoryConfigurationDataStoreTransformer = directoryConfigurationDataStoreTransformer;
        this.openLdapDirectoryConfigTransformer = openLdapDirectoryConfigTransformer;
        this.ldapAuthenticationService = ldapAuthenticationService;
    }

    /**
     * Picks the transformer by type: OPEN_LDAP goes to the OpenLDAP transformer,
     * ACTIVE_DIRECTORY_DNS_LOOKUP to the DNS-lookup AD mapping, and any other type, including
     * null, to the fixed host and port AD mapping. Every branch passes an empty attribute-mapping
     * map.
     */
    @NotNull
    private DirectoryConfiguration getLdapDirectoryConfiguration(final LdapDirectoryConfig ldapDirectoryConfig) {
        DirectoryConfiguration directoryConfiguration;
        final Map<String, String> attributeMappings = Collections.emptyMap();
        if (LdapDirectoryConfigType.OPEN_LDAP.equals(ldapDirectoryConfig.getType())) {
            directoryConfiguration = openLdapDirectoryConfigTransformer
                    .mapToOpenLdapDirectoryConfiguration(ldapDirectoryConfig, attributeMappings);
        } else if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.equals(ldapDirectoryConfig.getType())) {
            directoryConfiguration = directoryConfigurationDataStoreTransformer
                    .mapToADConfigurationWithDnsLookup(ldapDirectoryConfig, attributeMappings);
        } else {
            directoryConfiguration = directoryConfigurationDataStoreTransformer
                    .mapToADConfigurationWithFixedHostPort(ldapDirectoryConfig, attributeMappings);
        }
        return directoryConfiguration;
    }

    /**
     * No throws clause is declared here, so the interface's exceptions thrown below must be
     * unchecked. A binding failure on the primary host is not caught, so only communication
     * failures lead to the secondary attempt.
     */
    @Override
    public void connectToLdap(final LdapDirectoryConfig ldapDirectoryConfig) {
        if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.equals(ldapDirectoryConfig.getType())) {
            connectToLdapWithDnsLookup(ldapDirectoryConfig);
        } else {
            try {
                // will try with first host info and port.
                prepareLdapContextAndConnect(ldapDirectoryConfig,
                        ldapDirectoryConfig.getHost(),
                        ldapDirectoryConfig.getPort(),
                        ldapDirectoryConfig.getSslCertificate());
            } catch (LdapDirectoryCommunicationFailureException ex) {
                // Failover to second host if provided.
                if (StringUtils.isNotEmpty(ldapDirectoryConfig.getSecondaryHost()) && ldapDirectoryConfig.getSecondaryPort() != null) {
                    // The secondary host is tried once, and only when both its host and port are
                    // set; any failure from it propagates in place of the primary's. For example,
                    // if the primary is unreachable and the secondary is set to port 636, the
                    // second connect goes there.
                    prepareLdapContextAndConnect(ldapDirectoryConfig,
                            ldapDirectoryConfig.getSecondaryHost(),
                            ldapDirectoryConfig.getSecondaryPort(),
                            ldapDirectoryConfig.getSecondarySslCertificate());
                } else {
                    // With no complete secondary host and port, the primary host's original
                    // exception is rethrown unchanged.
                    throw ex;
                }
            }
        }
    }

    /**
     * Unlike connectToLdap, this does not fail over: each configured host must connect and bind on
     * its own, and the first failure is thrown.
     */
    @Override
    public void validateConnectToLdap(final LdapDirectoryConfig ldapDirectoryConfig) {
        if (LdapDirectoryConfigType.ACTIVE_DIRECTORY_DNS_LOOKUP.equals(ldapDirectoryConfig.getType())) {
            connectToLdapWithDnsLookup(ldapDirectoryConfig);
        } else {
            // validate primary host
            prepareLdapContextAndConnect(ldapDirectoryConfig,
                    ldapDirectoryConfig.getHost(),
                    ldapDirectoryConfig.getPort(),
                    ldapDirectoryConfig.getSslCertificate());
            // Only the secondary host's emptiness is tested here, whereas connectToLdap also
            // requires a non-null secondary port.
            if (!Strings.isEmpty(ldapDirectoryConfig.getSecondaryHost())) {
                // Validate secondary host if provided. Will fail even if one of the hosts fails validation.
                prepareLdapContextAndConnect(ldapDirectoryConfig,
                        ldapDirectoryConfig.getSecondaryHost(),
                        ldapDirectoryConfig.getSecondaryPort(),
                        ldapDirectoryConfig.getSecondarySslCertificate());
            }
        }
    }

    /**
     * Builds the data-store configuration and an AuthCredential holding the bind DN and password,
     * with a null third argument. It then lets the authentication service locate the server and
     * bind.
     */
    public void connectToLdapWithDnsLookup(final LdapDirectoryConfig ldapDirectoryConfig) {
        final DirectoryConfiguration directoryConfiguration = getLdapDirectoryConfiguration(ldapDirectoryConfig);
        final AuthCredential authCredential = new AuthCredential(ldapDirectoryConfig.getBindDN(),
                ldapDirectoryConfig.getBindDNPassword(), null);

        try {
            ldapAuthenticationService.authenticate(authCredential, directoryConfiguration);
        } catch (AuthenticationException e) {
            log.error("Unable to bind to Active Directory with the following bindDn: ({})", ldapDirectoryConfig.getBindDN());
            // A rejected bind is logged with the bind DN and reported with a generic message that
            // does not contain that DN.
            throw LdapDirectoryBindingException.withGenericMessage();
        } catch (DirectoryConnectionException e) {
            log.error("Unable to establish a connection to Active Directory or perform a bind operation, please check the configuration and try again.");
            log.debug("An error occurred: {}", e.getMessage());
            // The cause of the connection failure, not the wrapper, is mapped by LdapUtils, and
            // the exception it returns is thrown.
            throw LdapUtils.mapLdapCommunicationException(e.getCause());
        }
    }

    @Override
    public LdapUser retrieveLdapUserByUserSearchAttribute(final LdapDirectoryConfig ldapDirectoryConfig,
                                                          final ActiveDirectoryCredentials activeDirectoryCredentials) {
        final DirectoryConfiguration directoryConfiguration = getLdapDirectoryConfiguration(ldapDirectoryConfig);
        String username;
        if (!StringUtils.contains(activeDirectoryCredentials.getUserIdentifier(), "@") && StringUtils.isNotBlank(activeDirectoryCredentials.getDomain())) {
            username = activeDirectoryCredentials.getUserIdentifier() + "@" + activeDirectoryCredentials.getDomain();
        } else {
            username = activeDirectoryCredentials.getUserIdentifier();
        }

        try {
            if (LdapDirectoryConfigType.OPEN_LDAP.equals(ldapDirectoryConfig.getType())) {
                return userQueryServiceForOpenLdap.getLdapUser(directoryConfiguration, username);
            } else {
                return userQueryServiceForLdap.getLdapUser(directoryConfiguration, username);
            }
        } catch (AuthenticationException e) {
            // An authentication failure during the lookup is reported as user-not-found, naming
            // the identifier as given rather than the composed username.
            throw LdapDirectoryUserNotFoundException.withUserIdentifier(activeDirectoryCredentials.getUserIdentifier());
        } catch (DirectoryConnectionException e) {
            // Connection failures always name the primary host and port, whatever server the query
            // service actually contacted.
            throw LdapDirectoryCommunicationFailureException.withSocket(ldapDirectoryConfig.getHost(), ldapDirectoryConfig.getPort());
        }
    }

    private Hashtable<String, String> prepareEnvironment(final LdapDirectoryConfig ldapDirectoryConfig,
                                                         final String host, final Integer port, final String certificate)
            throws DirectoryConnectionException {
        final Hashtable<String, String> environment = new Hashtable<>();

        environment.put(Context.INITIAL_CONTEXT_FACTORY, CONTEXT_FACTORY_JNDI);
        environment.put(Context.PROVIDER_URL, PROTOCOL + "://" + host + ':' + port);
        environment.put(Context.SECURITY_AUTHENTICATION, AUTHENTICATION_TYPE);
        environment.put(Context.SECURITY_PRINCIPAL, ldapDirectoryConfig.getBindDN());
        environment.put(Context.SECURITY_CREDENTIALS, ldapDirectoryConfig.getBindDNPassword());
        // Applies the configured connection timeout to every connect attempt, primary and
        // secondary alike.
        environment.put(CONTEXT_CONNECTION_TIMEOUT,
                String.valueOf(directoryQueryConfiguration.getDirectoryConnTimeoutInMilliseconds()));

        if (Boolean.TRUE.equals(ldapDirectoryConfig.getUseSsl())) {
            environment.put(Context.PROVIDER_URL, SECURE_PROTOCOL + "://" + host + ':' + port);
            environment.put("java.naming.ldap.factory.socket",
                    SslQueryManagerUtil.getSocketFactory(certificate).getName());
            environment.put(Context.SECURITY_PROTOCOL, "TLS");
        }

        return environment;
    }

    /**
     * Constructing InitialDirContext both connects and performs the simple bind, so success means
     * the credentials were accepted. Nothing is kept afterwards.
     */
    private void prepareLdapContextAndConnect(final LdapDirectoryConfig ldapDirectoryConfig, final String host,
            final Integer port, final String certificate) {
        try {
            log.info(
                    "Attempting to connect to Active Directory hosted on ({}:{}) and perform a bind operation with the following bindDn: ({})",
                    host, port, ldapDirectoryConfig.getBindDN());

            // Try to explicitly binding to catch any connection failures
            final DirContext adminContext = new InitialDirContext(prepareEnvironment(ldapDirectoryConfig, host, port, certificate));
            // The context exists only to prove the bind worked, so it is closed at once.
            adminContext.close();

        } catch (CommunicationException e) {
            // The cause of the CommunicationException is mapped by LdapUtils into the exception
            // that is thrown.
            log.error(e.getMessage(), e.getCause());
            throw LdapUtils.mapLdapCommunicationException(e.getCause());
        } catch (javax.naming.AuthenticationException e) {
            log.error("Unable to bind to Active Directory with the following bindDn: ({})", ldapDirectoryConfig.getBindDN());
            throw LdapDirectoryBindingException.withGenericMessage();
        } catch (Exception e) {
            // For any exception (after CommunicationException), if we receive timeout exception we just send back timeout
            // Also catching this on the fly as we don't have access on ldap exception classes to use instanceof with CommunicationException class
            if ((e instanceof NamingException) && (e.getMessage().contains("timeout"))) {
                log.error("Connecting to Active Directory on socket ({}:{}) has timed out.", host, port);
                throw LdapDirectoryCommunicationFailureException.withSocket(host, port);
            }
            // Any other failure ends as a generic communication failure, with its message kept in
            // the debug log. This includes a NamingException without "timeout" in its message and
            // errors from building the environment, such as a DirectoryConnectionException.
            log.error("Unable to establish a connection to Active Directory or perform a bind operation, please check the configuration and try again.");
            log.debug("An error occurred: {}", e.getMessage());
            throw LdapDirectoryCommunicationFailureException.withGenericMessage();
        }
    }
}
