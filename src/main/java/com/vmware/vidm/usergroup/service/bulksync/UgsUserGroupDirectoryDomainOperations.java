/*
 * Lists the domains of the broker directory behind an LDAP directory config in the
 * DirectoryDomains form the directory sync library expects. The config id is resolved to a broker
 * directory UUID, that broker directory is loaded, and each Domain of its directory becomes a
 * DirectoryDomainTO wrapped in a DirectoryDomain.
 */
package com.vmware.vidm.usergroup.service.bulksync;

import com.vmware.horizon.connector.management.model.eds.domain.DirectoryDomainTO;
import com.vmware.horizon.connector.management.rest.media.directoryconfig.eds.domain.DirectoryDomains;
import com.vmware.vidm.dirsynclib.gateway.operations.DirectoryDomainOperations;
import com.vmware.vidm.dirsynclib.model.DirectoryDomain;
import com.vmware.vidm.usergroup.model.business.Domain;
import com.vmware.vidm.usergroup.service.broker.BrokerDirectoryService;
import com.vmware.vidm.usergroup.service.broker.connector.LdapDirectoryConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Registered under an explicit bean name, so injection points that select this implementation by
 * name must use that exact string.
 */
@Service("userGroupDirectoryDomainOperationsBulksync")
public class UgsUserGroupDirectoryDomainOperations implements DirectoryDomainOperations {

    private final BrokerDirectoryService brokerDirectoryService;
    private final LdapDirectoryConfigService ldapDirectoryConfigService;

    @Autowired
    public UgsUserGroupDirectoryDomainOperations(final BrokerDirectoryService brokerDirectoryService,
                                                 final LdapDirectoryConfigService ldapDirectoryConfigService) {
        this.brokerDirectoryService = brokerDirectoryService;
        this.ldapDirectoryConfigService = ldapDirectoryConfigService;
    }

    @Override
    public CompletableFuture<DirectoryDomains> getAllDomains(final String tenantId, final UUID ldapDirectoryConfigId) {
        // The broker directory load is nested inside thenCompose, so a failure in either lookup
        // completes the returned future exceptionally.
        return ldapDirectoryConfigService.getBrokerDirectoryUuid(tenantId, ldapDirectoryConfigId)
                .thenCompose(brokerDirectoryUuid -> brokerDirectoryService.get(tenantId, brokerDirectoryUuid)
                        .thenApply(brokerDirectory -> {
                            List<DirectoryDomain> directoryDomainList = new ArrayList<>();
                            // The output order follows the set's iteration order, and an empty set
                            // yields an empty DirectoryDomains.
                            Set<Domain> domainSet = brokerDirectory.getDirectory().getDomains();
                            for (Domain domain : domainSet) {
                                // Only the name comes from storage. The second field is always
                                // empty, both flags are true, and the UUID is freshly random, so
                                // it differs on every call and cannot match domains across calls.
                                DirectoryDomainTO directoryDomainTO = new DirectoryDomainTO(domain.getName(),
                                        "", true, UUID.randomUUID(), true);
                                DirectoryDomain directoryDomain = new DirectoryDomain(directoryDomainTO);
                                directoryDomainList.add(directoryDomain);
                            }
                            return new DirectoryDomains(directoryDomainList);
                        }));
    }
}
