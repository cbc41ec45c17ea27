/*
 * Collects the domain names a failed directory configuration points at and reports each one once
 * to a shared domain controller lookup service. Tests can swap that service through a static
 * setter. Only Kerberos and DNS-lookup configurations yield domains; any other configuration type
 * leads to no report.
 */
package com.vmware.vidm.dirsynclib.datastore.resiliency;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.DnsLookupConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.SimpleKerberosConfiguration;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.dc.DomainControllerLookupService;

import java.util.HashSet;
import java.util.Set;

/**
 * Reports directory failures to the domain controller lookup service for the domains
 * referenced by a directory configuration.
 */
public class DomainResiliencyManager {

    /**
     * Static and shared by every caller. It is bound to the lookup service singleton at class load
     * and replaced only through the test setter.
     */
    private static DomainControllerLookupService domainControllerLookupService = DomainControllerLookupService.getInstance();

    private DomainResiliencyManager() {
    }

    /**
     * Notifies the domain controller lookup service of a failure for each domain derived
     * from the given configuration.
     * @param directoryConfiguration configuration whose domains failed
     */
    public static void invokeOnFailure(final DirectoryConfiguration directoryConfiguration) {
        // A set, so when the base DN and the bind UPN resolve to the same domain, the service is
        // notified once.
        Set<String> domainNames = new HashSet<>();
        if (directoryConfiguration instanceof SimpleKerberosConfiguration)
        {
            String baseDN = ((SimpleKerberosConfiguration) directoryConfiguration).getBaseDN();
            String bindDNUpn = ((SimpleKerberosConfiguration) directoryConfiguration).getBindDnUpn();
            // Both names are lowercased so the DN domain and the UPN domain collapse even when
            // their case differs. The DNS-lookup branch below adds its domain as returned, without
            // lowercasing.
            domainNames.add(LdapUtils.getDomainFromDn(baseDN).toLowerCase());
            domainNames.add(LdapUtils.getDomainNameFromUpn(bindDNUpn).toLowerCase());
        } else if (directoryConfiguration instanceof DnsLookupConfiguration)
        {
            String baseDN = ((DnsLookupConfiguration) directoryConfiguration).getBaseDN();
            domainNames.add(LdapUtils.getDomainFromDn(baseDN));
        }
        domainNames.forEach(domainName -> getDomainControllerLookupService().onFailure(domainName));
    }

    private static DomainControllerLookupService getDomainControllerLookupService() {
        return domainControllerLookupService;
    }

    //For unit testing
    @VisibleForTesting
    public static void setDomainControllerLookupService(DomainControllerLookupService domainControllerLookupServiceNew)
    {
        domainControllerLookupService = domainControllerLookupServiceNew;
    }

}
