package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.HostPortConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;

import javax.annotation.Nonnull;

import org.apache.commons.lang3.StringUtils;

public class HostPortFixedSslConfiguration extends HostPortFixedDirectoryConfiguration implements
        HostPortConfigurable,
        LdapConfigurable, SecureDirectoryConfigurable {

    private final String certificates;

    public HostPortFixedSslConfiguration(
            @Nonnull final String host,
            @Nonnull final Integer port,
            final String secondaryHost,
            final Integer secondaryPort,
            final String bindDN,
            final String bindPwd,
            final String baseDN,
            final String certs) {
        super(host, port, secondaryHost, secondaryPort, bindDN, bindPwd, baseDN);
        this.certificates = certs;
    }

    /**
     * Only the hosts, ports, credentials, base DN, user search attribute and user attributes are
     * carried over; the UUID attribute, the source anchor and the global catalog flag go back to
     * their defaults.
     */
    public HostPortFixedSslConfiguration(@Nonnull final HostPortFixedDirectoryConfiguration hostPortFixedDirectoryConfiguration,
                                         @Nonnull final String certs) {
        this(hostPortFixedDirectoryConfiguration.getHost(),
             hostPortFixedDirectoryConfiguration.getPort(),
             hostPortFixedDirectoryConfiguration.getSecondaryHost(),
             hostPortFixedDirectoryConfiguration.getSecondaryPort(),
             hostPortFixedDirectoryConfiguration.getBindDN(),
             hostPortFixedDirectoryConfiguration.getBindPassword(),
             hostPortFixedDirectoryConfiguration.getBaseDN(),
             certs);
        setUserSearchAttribute(hostPortFixedDirectoryConfiguration.getUserSearchAttribute());
        // getUserAttributes returns the interface default when the source has no mappings, so in
        // that case the copy stores the default set as explicit mappings.
        withUserAttributeMappings(hostPortFixedDirectoryConfiguration.getUserAttributes());
    }

    @Override
    public String getCerts() {
        return certificates;
    }

    @Override
    public String getLdapUrl() {
        final String portSuffix = getPort() != null ? (":" + getPort()) : "";
        return LDAP_PROTOCOL_PREFIX + "s://" + getHost() + portSuffix;
    }

    @Override
    public String getSecondaryLdapUrl() {
        // A missing secondary host still yields null rather than a URL.
        if (StringUtils.isEmpty(getSecondaryHost())) {
            return null;
        }
        final String portSuffix = getSecondaryPort() != null ? (":" + getSecondaryPort()) : "";
        return LDAP_PROTOCOL_PREFIX + "s://" + getSecondaryHost() + portSuffix;
    }

}
