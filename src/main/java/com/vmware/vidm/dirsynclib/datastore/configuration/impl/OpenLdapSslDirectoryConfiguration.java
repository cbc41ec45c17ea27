/*
 * OpenLDAP configuration that also carries a certificate string and is typed as a
 * SecureDirectoryConfigurable; all search settings, hosts and URL building come unchanged from the
 * parent.
 */
package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;

import javax.annotation.Nonnull;

public class OpenLdapSslDirectoryConfiguration extends OpenLdapDirectoryConfiguration implements
        SecureDirectoryConfigurable {
    private String certs;

    /**
     * Unlike in the parent, certs is also annotated non-null; it is stored as given and returned
     * by getCerts.
     */
    public OpenLdapSslDirectoryConfiguration(@Nonnull final String host,
                                             @Nonnull final Integer port,
                                             final String secondaryHost,
                                             final Integer secondaryPort,
                                             @Nonnull final String bindDN,
                                             @Nonnull final String bindPwd,
                                             @Nonnull final String baseDN,
                                             @Nonnull final String certs) {
        super(host, port, secondaryHost, secondaryPort, bindDN, bindPwd, baseDN);
        this.certs = certs;
    }

    @Override
    public String getCerts() {
        return certs;
    }

}
