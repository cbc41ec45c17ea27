/*
 * Kerberos variant of the DNS lookup configuration that keeps the bind identity in its own
 * bindDnUpn field instead of the inherited bind DN.
 */
package com.vmware.vidm.dirsynclib.datastore.configuration.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DnsConfigurable;
import com.vmware.vidm.dirsynclib.datastore.configuration.LdapConfigurable;

public class SimpleKerberosConfiguration extends DnsLookupConfiguration implements DnsConfigurable, LdapConfigurable {

    private String bindDnUpn;

    /**
     * Uses the parent's no-argument constructor, so the inherited bind DN stays null unless
     * withCustomCredentials sets it; the password and base DN are set afterwards.
     */
    public SimpleKerberosConfiguration(String bindDnUpn, String bindPwd, String baseDN) {
        this.bindDnUpn = bindDnUpn;
        setBindPassword(bindPwd);
        setBaseDN(baseDN);
    }

    public String getBindDnUpn() {
        return bindDnUpn;
    }

}
