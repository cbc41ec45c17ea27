/*
 * Serves as the Active Directory variant that implements DnsLookupConfigurable and stores no
 * domain controller host or port.
 */
package com.vmware.vidm.dirsynclib.model.directoryconfig;

import com.vmware.vidm.dirsynclib.model.DnsLookupConfigurable;

public class ActiveDirectoryConfigurationWithDnsLookup extends AbstractActiveDirectoryConfiguration
        implements DnsLookupConfigurable {

    /**
     * Each controller getter returns null, so callers of this variant must find controllers by
     * some other route.
     */
    @Override
    public String getDomainControllerHost() {
        return null;
    }

    @Override
    public Integer getDomainControllerPort() {
        return null;
    }

    @Override
    public String getDomainControllerSecondaryHost() {
        return null;
    }

    @Override
    public Integer getDomainControllerSecondaryPort() {
        return null;
    }

}
