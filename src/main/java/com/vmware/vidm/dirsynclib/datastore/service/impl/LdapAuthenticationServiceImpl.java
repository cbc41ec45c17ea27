/*
 * Authenticates a credential against an LDAP directory by handing it to the query manager that the
 * factory returns for the given configuration. The bind runs against a clone of that configuration
 * rather than the configuration object passed in. For a SimpleKerberosConfiguration whose
 * credential carries a non-blank domain, the clone's base DN is first replaced with a DN derived
 * from that domain. A FipsUnapprovedOperationError raised during the bind is rethrown as an
 * InvalidPasswordException, and all other failures propagate unchanged from the query manager.
 */
package com.vmware.vidm.dirsynclib.datastore.service.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.AbstractLdapConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.InvalidPasswordException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthCredential;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.QueryManagerFactory;
import com.vmware.vidm.dirsynclib.datastore.service.ldap.LdapAuthenticationService;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;

import org.apache.commons.lang3.StringUtils;
import org.bouncycastle.crypto.fips.FipsUnapprovedOperationError;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class LdapAuthenticationServiceImpl implements LdapAuthenticationService {

    private static final Logger logger = LoggerFactory.getLogger(LdapAuthenticationServiceImpl.class);

    /**
     * Message key placed on the InvalidPasswordException when the FIPS error is caught below.
     */
    public static final String ERROR_PWD_LENGTH_INVALID = "error.password.insufficient.length";

    @Autowired
    private QueryManagerFactory queryManagerFactory;

    @Override
    public void authenticate(@NonNull AuthCredential authCredential, @NonNull DirectoryConfiguration ldapDirectoryConfiguration)
            throws AuthenticationException, DirectoryConnectionException {
        logger.debug("Attempting to authenticate for user {} ", authCredential.getUsername());

        LdapQueryManager queryManager = queryManagerFactory.queryManager(ldapDirectoryConfiguration);
        // Both casts assume every configuration reaching this service is an
        // AbstractLdapConfiguration; any other type fails here with a ClassCastException before
        // any network call.
        AbstractLdapConfiguration clonedConfig = (AbstractLdapConfiguration) ((AbstractLdapConfiguration) ldapDirectoryConfiguration).clone();
        String domain = authCredential.getDomainName();

        // A null, empty or whitespace-only domain leaves the cloned base DN as configured, and so
        // does every configuration type other than SimpleKerberosConfiguration.
        if (ldapDirectoryConfiguration instanceof SimpleKerberosConfiguration && StringUtils.isNotBlank(domain)) {
            clonedConfig.setBaseDN(LdapUtils.getDnFromDomain(domain));
        }

        try {
            // The query manager was chosen from the original configuration, but the bind is given
            // the clone, so a domain-derived base DN applies only to this call.
            queryManager.authenticate(authCredential, clonedConfig);
        } catch (FipsUnapprovedOperationError e) {
            logger.error("Fips mode specific error if password length is less than 112 bits", e);
            throw new InvalidPasswordException(ERROR_PWD_LENGTH_INVALID, e);
        }
        logger.debug("Successfully authenticated user {} ", authCredential.getUsername());
    }
}
