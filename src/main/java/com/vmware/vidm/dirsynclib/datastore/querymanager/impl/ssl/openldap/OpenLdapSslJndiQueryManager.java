/*
 * Extends the OpenLDAP JNDI query manager so its connections run over TLS. It first lets the
 * parent fill the JNDI environment, then adds a socket factory built from the configured
 * certificates and sets the security protocol. It is registered as a Spring component named
 * OpenLdapSslJndiQueryManager.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.openldap;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;
import com.vmware.vidm.dirsynclib.datastore.exceptions.DirectoryConnectionException;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.openldap.OpenLdapJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.SslQueryManagerUtil;

import java.util.HashMap;

import javax.annotation.Nonnull;
import javax.naming.Context;

import org.springframework.stereotype.Component;

@Component(value = "OpenLdapSslJndiQueryManager")
public class OpenLdapSslJndiQueryManager extends OpenLdapJndiQueryManager {

    @Override
    public void populateEnvVariables(@Nonnull DirectoryConfiguration directoryConfiguration,
                                     @Nonnull HashMap<String, String> jndiEnvToPopulate) throws DirectoryConnectionException {
        // Call super
        super.populateEnvVariables(directoryConfiguration, jndiEnvToPopulate);

        // Set additional properties for Ssl
        LdapConfigurable ldapConfig = (LdapConfigurable)directoryConfiguration;
        // Both casts throw ClassCastException unless the configuration also implements
        // LdapConfigurable and SecureDirectoryConfigurable. The parent runs first, so these puts
        // replace any same-key entries it set.
        SecureDirectoryConfigurable secureDirectoryConfig = (SecureDirectoryConfigurable)ldapConfig;
        // Only the factory's class name is stored, because JNDI's LDAP provider reads this key as
        // a class name.
        jndiEnvToPopulate.put("java.naming.ldap.factory.socket",
                              SslQueryManagerUtil.getSocketFactory(secureDirectoryConfig.getCerts()).getName());
        jndiEnvToPopulate.put(Context.SECURITY_PROTOCOL, "TLS");
    }
}
