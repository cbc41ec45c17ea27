/*
 * Opens JNDI LDAP contexts that bind with simple authentication using the configured bind DN and
 * password, and tries once more against a secondary URL when the primary connection fails.
 * getLdapContext fills an environment map through populateEnvVariables, then
 * prepareWrappedLdapContext builds the context while this class's loader is the thread's context
 * class loader. Failures to create a context go through handleDirectoryException, and LDAP errors
 * are classified by parseError through LdapErrorCode. The search attempt count comes from a Spring
 * property.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryQueryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.exceptions.AuthenticationException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.exceptions.UnexpectedDataException;
import com.vmware.vidm.dirsynclib.datastore.model.ldap.AuthType;
import com.vmware.vidm.dirsynclib.datastore.querymanager.LdapErrorCode;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.naming.Context;
import javax.naming.NamingException;

import org.apache.commons.lang3.StringUtils;
import org.checkerframework.checker.nullness.qual.NonNull;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component("SimpleJndiQueryManager")
public class SimpleJndiQueryManager extends JndiQueryManager {

    private static final Logger log = LoggerFactory.getLogger(SimpleJndiQueryManager.class);

    @Autowired
    protected DirectoryQueryConfiguration directoryQueryConfiguration;

    /**
     * Returned by getNumberOfAttempts; it is 3 when the property is not set.
     */
    @Value("${dirsynclib.directory.search.numberOfAttempts:3}")
    private int numberOfAttempts;

    @Override
    @NotNull
    public WrappedLdapContext getLdapContext(DirectoryConfiguration directoryConfiguration)
            throws AuthenticationException, DirectoryConnectionException, UnexpectedDataException {
        // The map is created outside the try so the catch block can reuse every populated entry
        // and replace only the provider URL for the secondary attempt.
        HashMap<String, String> jndiEnv = new HashMap<String, String>();

        try {
            populateEnvVariables(directoryConfiguration, jndiEnv);
            return prepareWrappedLdapContext(jndiEnv);
        } catch (DirectoryConnectionException e) {
            // DNS-lookup configurations get no secondary attempt. Any other configuration must
            // implement LdapConfigurable, or the cast below throws ClassCastException.
            if (!(directoryConfiguration instanceof DnsLookupConfiguration)) {
                log.info("Connection to primary failed..... Trying to connect to secondary host....");
                LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
                log.info("Secondary ldap url {}", ldapConfig.getSecondaryLdapUrl());

                // A null or empty secondary URL rethrows the primary failure. A failure on the
                // secondary host propagates from here, so there is never a third attempt.
                if (StringUtils.isNotEmpty(ldapConfig.getSecondaryLdapUrl())) {
                    jndiEnv.put(Context.PROVIDER_URL, ldapConfig.getSecondaryLdapUrl());
                    return prepareWrappedLdapContext(jndiEnv);
                } else {
                    // No Secondary LDAP URL provided. Just throw Exception.
                    throw e;
                }
            } else {
                throw e;
            }
        }
    }

    /**
     * JNDI loads the LDAP context factory through the thread's context class loader, so this
     * class's loader is swapped in first. The finally block restores the caller's loader on
     * success and on failure.
     */
    private WrappedLdapContext prepareWrappedLdapContext(HashMap<String, String> jndiEnv)
            throws DirectoryConnectionException, AuthenticationException {
        ClassLoader originalContextClassloader = Thread.currentThread().getContextClassLoader();
        try {
            Thread.currentThread().setContextClassLoader(SimpleJndiQueryManager.class.getClassLoader());
            return new WrappedLdapContext(jndiEnv);
        } catch (NamingException e) {
            log.error("Creating initial context failed.");
            // If handleDirectoryException returns instead of throwing, the NamingException is
            // wrapped in UnexpectedDataException. That exception is not declared here, so it is
            // unchecked.
            handleDirectoryException(e);
            throw new UnexpectedDataException(e);
        } finally {
            Thread.currentThread().setContextClassLoader(originalContextClassloader);
        }
    }

    /**
     * Writes into the caller's map and overwrites any existing keys. The Kerberos subclass
     * overrides this with a GSSAPI variant.
     */
    public void populateEnvVariables(@NonNull DirectoryConfiguration directoryConfiguration,
            @NonNull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException {
        LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;

        jndiEnvToPopulate.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        //TODO: Check with multiple Ldap server urls separated by space.
        jndiEnvToPopulate.put(Context.PROVIDER_URL, ldapConfig.getLdapUrl());
        jndiEnvToPopulate.put(Context.SECURITY_AUTHENTICATION, AuthType.simple.getValue());
        // Attributes named here come back from JNDI as byte arrays, not strings. A list such as
        // [a, b] becomes "a b".
        jndiEnvToPopulate.put("java.naming.ldap.attributes.binary", String.join(" ", ldapConfig.getBinaryAttributeList()));
        // Both timeouts are JDK LDAP provider properties in milliseconds, stored as strings
        // because the map holds only strings.
        jndiEnvToPopulate.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(directoryQueryConfiguration.getDirectoryConnTimeoutInMilliseconds()));
        jndiEnvToPopulate.put("com.sun.jndi.ldap.read.timeout", String.valueOf(directoryQueryConfiguration.getDirectoryQueryReadTimeoutInMilliseconds()));
        jndiEnvToPopulate.put(Context.SECURITY_PRINCIPAL, ldapConfig.getBindDN());
        jndiEnvToPopulate.put(Context.SECURITY_CREDENTIALS, ldapConfig.getBindPassword());
    }

    @Override
    protected void parseError(@Nonnull Exception e) throws AuthenticationException {
        LdapErrorCode.parseLdapError(e);
    }

    @Override
    public int getNumberOfAttempts() {
        return numberOfAttempts;
    }
}
