package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;

import javax.annotation.Nonnull;

public class KerberosStartTlsConfiguration extends SimpleKerberosConfiguration implements SecureDirectoryConfigurable {

    private String certs;

    public KerberosStartTlsConfiguration(String bindDnUpn, String bindPwd, String baseDN, String certs) {
        super(bindDnUpn, bindPwd, baseDN);
        this.certs = certs;
    }

    /**
     * Carries over the bindDnUpn value, password, base DN, user search attribute and UUID
     * attribute; other settings, user attribute mappings among them, stay at their defaults.
     */
    public KerberosStartTlsConfiguration(@Nonnull final SimpleKerberosConfiguration simpleKerberosConfiguration,
                                         @Nonnull final String certs) {
        this(simpleKerberosConfiguration.getBindDnUpn(),
             simpleKerberosConfiguration.getBindPassword(),
             simpleKerberosConfiguration.getBaseDN(),
             certs);
        setUserSearchAttribute(simpleKerberosConfiguration.getUserSearchAttribute());
        setObjectUuidAttribute(simpleKerberosConfiguration.getObjectUuidAttribute());
    }

    @Override
    public String getCerts() {
        return certs;
    }
}
