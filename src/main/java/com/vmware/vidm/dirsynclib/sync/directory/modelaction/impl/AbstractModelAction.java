/*
 * Adds two services on top of the service data provider: selecting which group DNs belong to the
 * chosen domains, and finding the executor used for a domain's sync work. The filter keeps every
 * DN when the connection is a global-catalog host/port configuration. Otherwise it groups DNs by
 * domain DN and keeps only domains whose DN, compared case-insensitively, matches one of the
 * selected domain names converted to a DN.
 */
package com.vmware.vidm.dirsynclib.sync.directory.modelaction.impl;

import com.vmware.vidm.dirsynclib.datastore.configuration.DirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.configuration.impl.HostPortFixedDirectoryConfiguration;
import com.vmware.vidm.dirsynclib.datastore.utils.LdapUtils;
import com.vmware.vidm.dirsynclib.sync.service.AbstractIdmServiceDirectoryDataProvider;
import com.vmware.vidm.dirsynclib.sync.utils.SyncExecutorThreadFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractModelAction extends AbstractIdmServiceDirectoryDataProvider
        implements SyncExceptionHandler {
    private static final Logger logger = LoggerFactory.getLogger(AbstractModelAction.class);

    /**
     * Field-injected, so it is set only when the subclass instance is created by Spring.
     * getSyncExecutor depends on this field.
     */
    @Autowired
    private SyncExecutorThreadFactory syncTaskExecutorFactory;

    /**
     * Get filtered domain dns to group dns for selected domains. We support domain dn to group dn
     * map for domain level config and single group dn list for forest level config with globalCatalog.
     * In case global catalog, domainDn will be empty.
     *
     * @param distinguishedNames the distinguished names.
     * @param directoryConfiguration the directory configuration.
     * @param selectedDomainNames the selected domain names.
     *
     * @return the filtered domain dn to group dns for selected domains.
     */
    protected Map<String, List<String>> getFilteredDomainDnToGroupDnsForSelectedDomains(Set<String> distinguishedNames,
                                                                                        DirectoryConfiguration
                                                                                            directoryConfiguration,
                                                                                        List<String>
                                                                                            selectedDomainNames) {
        // For a global-catalog configuration, every DN goes into one list under the empty-string
        // key, and no domain filtering is applied.
        if (directoryConfiguration instanceof HostPortFixedDirectoryConfiguration
                && ((HostPortFixedDirectoryConfiguration) directoryConfiguration).isGlobalCatalog()) {
            Map<String, List<String>> baseDnToGroupDns = new HashMap<>();
            baseDnToGroupDns.put("", new ArrayList<>(distinguishedNames));
            return baseDnToGroupDns;
        }

        Map<String, List<String>> filteredDomainDnToGroupDns = new HashMap<>();
        // Converts each selected domain name to its domain DN and upper-cases it, so the
        // comparison below ignores case. For example, "dc=corp" and "DC=CORP" match.
        Set<String> selectedDomainDns = selectedDomainNames
                .stream()
                .map(selectedDomainName -> LdapUtils.getDnFromDomain(selectedDomainName).toUpperCase())
                .collect(Collectors.toSet());

        // Groups the input DNs by the domain DN each belongs to, using LdapUtils.
        Map<String, List<String>> domainDnToGroupDns = LdapUtils
                .getDistinguishedNamesByDomainName(distinguishedNames);

        for (Map.Entry<String, List<String>> domainDnToGroupDnEntry :
                domainDnToGroupDns.entrySet()) {
            // The match is case-insensitive, but the result keeps the original key and its DN list
            // unchanged. Domains that are not selected are left out and logged only at debug
            // level.
            if (selectedDomainDns.contains(domainDnToGroupDnEntry.getKey().toUpperCase())) {
                filteredDomainDnToGroupDns.put(domainDnToGroupDnEntry.getKey(),
                        domainDnToGroupDnEntry.getValue());
            } else {
                logger.debug("Ignoring unselected domain {} users and groups for syncing.",
                        domainDnToGroupDnEntry.getKey());
            }
        }
        return filteredDomainDnToGroupDns;
    }

    /**
     * Returns whatever executor the factory assigns to the given domain name.
     */
    protected Executor getSyncExecutor(final String domainName) {
        return syncTaskExecutorFactory.getSyncExecutorForDomain(domainName);
    }
}
