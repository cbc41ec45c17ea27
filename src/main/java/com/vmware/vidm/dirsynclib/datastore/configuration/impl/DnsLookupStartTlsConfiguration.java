package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.SecureDirectoryConfigurable;

public class DnsLookupStartTlsConfiguration extends DnsLookupConfiguration implements SecureDirectoryConfigurable,
        LdapConfigurable {

    private String certificates;

    public DnsLookupStartTlsConfiguration(String bindDn, String bindPwd, String baseDN, String certificates) {
        super(bindDn, bindPwd, baseDN);
        this.certificates = certificates;
    }

    /**
     * Copies the credentials, base DN, user search attribute and UUID attribute from an existing
     * configuration; user attribute mappings, source anchor and lookup type keep this object's
     * defaults.
     */
    public DnsLookupStartTlsConfiguration(DnsLookupConfiguration dnsLookupConfiguration, String certificates) {
        this(dnsLookupConfiguration.getBindDN(),
             dnsLookupConfiguration.getBindPassword(),
             dnsLookupConfiguration.getBaseDN(),
             certificates);
        setUserSearchAttribute(dnsLookupConfiguration.getUserSearchAttribute());
        setObjectUuidAttribute(dnsLookupConfiguration.getObjectUuidAttribute());
    }

    @Override
    public String getCerts() {
        return certificates;
    }

}
