/*
 * Extends the parent's JNDI environment for LDAPS. It adds the TlsSocketFactory class name, after
 * loading the configuration's certificates as trusted, and sets the TLS security protocol. It is
 * registered under the bean name "sslJndiQueryManager".
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.SimpleJndiQueryManager;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.naming.Context;

import org.springframework.stereotype.Component;

@Component("sslJndiQueryManager")
public class SslJndiQueryManager extends SimpleJndiQueryManager {

    @Override
    public void populateEnvVariables(@Nonnull DirectoryConfiguration directoryConfiguration,
            @Nonnull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException {
        // The parent's entries go in first, so the puts below replace any entries with the same
        // keys.
        super.populateEnvVariables(directoryConfiguration, jndiEnvToPopulate);
        LdapConfigurable ldapConfig = (LdapConfigurable) directoryConfiguration;
        // The configuration must implement SecureDirectoryConfigurable, or this cast throws
        // ClassCastException.
        SecureDirectoryConfigurable secureDirectoryConfig = (SecureDirectoryConfigurable) ldapConfig;
        jndiEnvToPopulate.put("java.naming.ldap.factory.socket",
                SslQueryManagerUtil.getSocketFactory(secureDirectoryConfig.getCerts()).getName());
        jndiEnvToPopulate.put(Context.SECURITY_PROTOCOL, "TLS");

    }
}
