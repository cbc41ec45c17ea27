/*
 * Active Directory variant for servers found by DNS. All four host and port getters return null,
 * so only the inherited base DN, bind account and credential hold connection data, and no host or
 * port constraint applies here.
 */
package com.vmware.vidm.dirsynclib.model.validation;

import com.vmware.vidm.dirsynclib.model.DnsLookupConfigurable;

@SuppressWarnings("ALL")
public class ActiveDirectoryValidatorConfigurationWithDnsLookup extends AbstractActiveDirectoryValidatorConfiguration
                                                                implements DnsLookupConfigurable
{

    //
    // No fixed host and port; servers are found by DNS lookup
    //

    @Override
    public String getDomainControllerHost()
    {
        return null;
    }

    @Override
    public Integer getDomainControllerPort()
    {
        return null;
    }

    @Override
    public String getDomainControllerSecondaryHost()
    {
        return null;
    }

    @Override
    public Integer getDomainControllerSecondaryPort()
    {
        return null;
    }
}
