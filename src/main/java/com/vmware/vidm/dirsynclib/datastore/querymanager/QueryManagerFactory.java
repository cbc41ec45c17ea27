/*
 * Chooses which LDAP query manager serves a directory, based on the runtime class of its
 * DirectoryConfiguration. Spring creates the component and injects one manager per connection
 * style: plain, SSL, StartTLS, Kerberos, OpenLDAP and DNS lookup. queryManager then returns one of
 * those held instances, so all callers whose configurations have the same type share one manager
 * object. The type checks run in a fixed order and the first match wins; a configuration that
 * matches none of them gets the plain JNDI manager.
 */
package com.vmware.vidm.dirsynclib.datastore.querymanager;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.OpenLdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedSslConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.KerberosStartTlsConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.OpenLdapSslDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.SimpleJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.jndi.openldap.OpenLdapJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.kerberos.KerberosJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.kerberos.KerberosStartTlsQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.DnsLookupSslJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.DnsLookupStartTlsJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.SslJndiQueryManager;
import com.vmware.vidm.dirsynclib.datastore.querymanager.impl.ssl.openldap.OpenLdapSslJndiQueryManager;

import org.checkerframework.checker.nullness.qual.NonNull;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Returns appropriate implementation of QueryManager
 */
@Component
public class QueryManagerFactory {

    private final SimpleJndiQueryManager simpleJndiQueryManager;
    private final SslJndiQueryManager sslJndiQueryManager;
    private final KerberosJndiQueryManager kerberosJndiQueryManager;
    private final DnsLookupStartTlsJndiQueryManager dnsLookupStartTlsJndiQueryManager;
    private final KerberosStartTlsQueryManager kerberosStartTlsQueryManager;
    private final OpenLdapJndiQueryManager openLdapJndiQueryManager;
    private final OpenLdapSslJndiQueryManager openLdapSslJndiQueryManager;
    /**
     * Holds a DnsLookupSslJndiQueryManager, which queryManager returns for DnsLookupConfiguration
     * instances.
     */
    private final DnsLookupSslJndiQueryManager dnsLookupConfiguration;

    /**
     * The five qualified parameters are resolved by bean name, so renaming those beans breaks this
     * wiring. The three unqualified ones are resolved by type, and wiring fails if Spring cannot
     * settle on a single matching bean.
     */
    @Autowired
    public QueryManagerFactory(
            @Qualifier("SimpleJndiQueryManager") SimpleJndiQueryManager simpleJndiQueryManager,
            @Qualifier("sslJndiQueryManager") SslJndiQueryManager sslJndiQueryManager,
            @Qualifier("KerberosJndiQueryManager") KerberosJndiQueryManager kerberosJndiQueryManager,
            DnsLookupStartTlsJndiQueryManager dnsLookupStartTlsJndiQueryManager,
            KerberosStartTlsQueryManager kerberosStartTlsQueryManager,
            @Qualifier("OpenLdapJndiQueryManager") OpenLdapJndiQueryManager openLdapJndiQueryManager,
            @Qualifier("OpenLdapSslJndiQueryManager") OpenLdapSslJndiQueryManager openLdapSslJndiQueryManager,
            DnsLookupSslJndiQueryManager dnsLookupConfiguration) {
        this.simpleJndiQueryManager = simpleJndiQueryManager;
        this.sslJndiQueryManager = sslJndiQueryManager;
        this.kerberosJndiQueryManager = kerberosJndiQueryManager;
        this.dnsLookupStartTlsJndiQueryManager = dnsLookupStartTlsJndiQueryManager;
        this.kerberosStartTlsQueryManager = kerberosStartTlsQueryManager;
        this.openLdapJndiQueryManager = openLdapJndiQueryManager;
        this.openLdapSslJndiQueryManager = openLdapSslJndiQueryManager;
        this.dnsLookupConfiguration = dnsLookupConfiguration;
    }

    /**
     * Function that returns instance of querymanager depending upon configuration type
     *
     * @param directoryConfiguration Instance of configuration
     *
     * @return {@link LdapQueryManager} The ldap queryManager implementation object
     */
    public LdapQueryManager queryManager(@NonNull DirectoryConfiguration directoryConfiguration) {
        // Order matters, because instanceof also matches subclasses and implementers: a
        // configuration that is a subtype of several checked types gets the manager of the
        // earliest check. The SSL and StartTLS types are tested ahead of the Kerberos, OpenLDAP
        // and DNS-lookup types.
        if (directoryConfiguration instanceof HostPortFixedSslConfiguration) {
            return sslJndiQueryManager;
        }
        if (directoryConfiguration instanceof OpenLdapSslDirectoryConfiguration) {
            return openLdapSslJndiQueryManager;
        }
        if (directoryConfiguration instanceof DnsLookupStartTlsConfiguration) {
            return dnsLookupStartTlsJndiQueryManager;
        }

        if (directoryConfiguration instanceof KerberosStartTlsConfiguration) {
            return kerberosStartTlsQueryManager;
        }
        if (directoryConfiguration instanceof SimpleKerberosConfiguration) {
            return kerberosJndiQueryManager;
        }
        // This check comes after the OpenLdapSslDirectoryConfiguration check, so an SSL OpenLDAP
        // configuration that also has this type still gets the SSL manager.
        if (directoryConfiguration instanceof OpenLdapConfigurable) {
            return openLdapJndiQueryManager;
        }
        // Reached only when none of the earlier types matched. A null argument fails every
        // instanceof test here as well, so it falls through to the plain JNDI manager.
        if (directoryConfiguration instanceof DnsLookupConfiguration) {
            return dnsLookupConfiguration;
        }
        // For plain configurations
        return simpleJndiQueryManager;
    }
}
