/*
 * Undoes a directory-switch provisioning operation using the state recorded in a
 * BrokerDirectorySwitchProvisioningOperationTracker. rollback runs the restore steps in a fixed
 * order inside one transaction. First come the directory's type, source and pre-provisioned group
 * settings, then the identity providers' JIT flag, directory links and SAML/OIDC mappings, then
 * the moved domains, then the LDAP configurations and broker directories created during the
 * switch, and last the group types. Each step loads current rows through a repository, changes
 * them and saves them back. Any failure is logged and rethrown as
 * DirectorySwitchProvisioningDbException, so the steps after the failing one do not run.
 */
package com.vmware.vidm.usergroup.datastore.change.provisioning;

import com.vmware.vidm.common.exception.util.ExceptionUtils;
import com.vmware.vidm.federation.datastore.entity.IdentityProviderDb;
import com.vmware.vidm.federation.datastore.exception.IdentityProviderNotFoundException;
import com.vmware.vidm.federation.datastore.model.IdentityProvider;
import com.vmware.vidm.federation.datastore.repository.IdentityProviderRepository;
import com.vmware.vidm.usergroup.datastore.AbstractRdsDataService;
import com.vmware.vidm.usergroup.datastore.DirectoryDomainRepository;
import com.vmware.vidm.usergroup.datastore.DirectoryRepository;
import com.vmware.vidm.usergroup.datastore.DirectorySwitchProvisioningDataService;
import com.vmware.vidm.usergroup.datastore.GroupRepository;
import com.vmware.vidm.usergroup.datastore.LdapDirectoryConfigRepository;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryDb;
import com.vmware.vidm.usergroup.datastore.entity.DirectoryDomainDb;
import com.vmware.vidm.usergroup.datastore.entity.LdapDirectoryConfigDb;
import com.vmware.vidm.usergroup.datastore.exception.DirectorySwitchProvisioningDbException;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker;
import com.vmware.vidm.usergroup.model.broker.provisioning.BrokerDirectorySwitchProvisioningOperationTracker.IdentityProviderProperties;
import com.vmware.vidm.usergroup.model.broker.provisioning.OidcProfileTO;
import com.vmware.vidm.usergroup.model.broker.provisioning.SamlProfileTO;
import com.vmware.vidm.usergroup.model.business.Directory;
import com.vmware.vidm.usergroup.model.business.GroupType;
import com.vmware.vidm.usergroup.model.exceptions.directory.DirectoryNotFoundException;

import jakarta.transaction.Transactional;

import java.time.Clock;
import java.time.LocalDateTime;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DirectorySwitchProvisioningRdsDataService extends AbstractRdsDataService  implements DirectorySwitchProvisioningDataService {
    private static final Logger log = LoggerFactory.getLogger(DirectorySwitchProvisioningRdsDataService.class);
    /**
     * Each restore step works through one or two of these repositories, which are set once in the
     * constructor.
     */
    private final DirectoryRepository directoryRepository;
    private final IdentityProviderRepository identityProviderRepository;
    private final DirectoryDomainRepository directoryDomainRepository;
    private final LdapDirectoryConfigRepository directoryConfigRepository;
    private final GroupRepository groupRepository;

    @Autowired
    public DirectorySwitchProvisioningRdsDataService(final DirectoryRepository directoryRepository,
                                                     final IdentityProviderRepository identityProviderRepository,
                                                     final DirectoryDomainRepository directoryDomainRepository,
                                                     final LdapDirectoryConfigRepository directoryConfigRepository, GroupRepository groupRepository
    ) {
        this.directoryRepository = directoryRepository;
        this.identityProviderRepository = identityProviderRepository;
        this.directoryDomainRepository = directoryDomainRepository;
        this.directoryConfigRepository = directoryConfigRepository;
        this.groupRepository = groupRepository;
    }

    @Override
    @Transactional
    public void rollback(BrokerDirectorySwitchProvisioningOperationTracker switchProvisioningOperationTracker) {
        // The tenant id scopes the identity provider, domain, configuration and group steps; the
        // directory step looks the directory up by id alone.
        final String tenantId = switchProvisioningOperationTracker.getTenantId();
        log.info("Starting rollback process for directory id {}", switchProvisioningOperationTracker.getOriginalDirectory().getId());
        try {
            // The directory step runs first. If the original directory no longer exists, it throws
            // DirectoryNotFoundException, which is wrapped below, and no identity provider,
            // domain, configuration or group is restored.
            rollbackDirectory(switchProvisioningOperationTracker.getOriginalDirectory(), switchProvisioningOperationTracker.getUpdatedDirectory());
            rollbackIdentityProvider(tenantId, switchProvisioningOperationTracker.getOriginalIdentityProviders(), switchProvisioningOperationTracker.getUpdatedIdentityProviders());
            rollbackMovedDomains(switchProvisioningOperationTracker.getMovedDomains(), tenantId);
            // The original directory is passed in so that its own internal id is excluded from the
            // broker directories deleted in this step.
            rollbackDirectoryConfigurations(tenantId, switchProvisioningOperationTracker.getCreatedDirectoryConfigIds(), switchProvisioningOperationTracker.getOriginalDirectory());
            rollbackUpdatedPreProvisionedGroups(tenantId, switchProvisioningOperationTracker.getGroupIds());
        }  catch (Exception exception) {
            log.error("Failed to restore directory", exception);
            Throwable cleansedException = ExceptionUtils.cleanseTop(exception);
            throw new DirectorySwitchProvisioningDbException(cleansedException);
        }
    }

    /**
     * Sets the given groups back to PRE_PROVISIONED in one repository update; a null or empty id
     * list does nothing.
     */
    private void rollbackUpdatedPreProvisionedGroups(String tenantId, List<Long> groupIds){
        if (CollectionUtils.isEmpty(groupIds)) {
            return;
        }
        groupRepository.updateTypeForAllGroupsWithTenantAndInternalDirectoryId(tenantId, groupIds, GroupType.PRE_PROVISIONED);
    }

    /**
     * Deletes the tenant's LDAP configurations with the given UUIDs, and every broker directory
     * they point to other than the original directory. Example: original internal id 3 with
     * configs pointing to 3, 9 and 9 gives the set {9}, so all three configs are deleted but only
     * directory 9. The configs are deleted before the directories they reference.
     */
    private void rollbackDirectoryConfigurations(final String tenantId, final List<UUID> directoryConfigurationIds, Directory directory) {
        if (CollectionUtils.isEmpty(directoryConfigurationIds)) {
            return;
        }
        List<LdapDirectoryConfigDb> configsToDelete = directoryConfigRepository.findByTenantIdAndUuidIn(tenantId, directoryConfigurationIds);
        Set<Integer> directoriesToDelete = new HashSet<>();

        for (LdapDirectoryConfigDb config : configsToDelete) {
            if (!directory.getInternalId().equals(config.getBrokerDirectoryInternalId())) {
                directoriesToDelete.add(config.getBrokerDirectoryInternalId());
            }
        }
        directoryConfigRepository.deleteAll(configsToDelete);
        if (!directoriesToDelete.isEmpty()) {
            // Directories are fetched by tenant and internal id, so an id outside this tenant is
            // never deleted.
            List<DirectoryDb> directoryDbs = directoryRepository.findByTenantIdAndInternalIdIn(tenantId, directoriesToDelete);
            directoryRepository.deleteAll(directoryDbs);
            log.info("Restored {} broker directories ", directoriesToDelete.size());
        }
        log.info("Restored {} ldap directory configurations", configsToDelete.size());
    }

    /**
     * Reassigns each listed domain to the directory whose internal id is its map key. A domain
     * still stored for the tenant has its existing row repointed; otherwise a new row with a
     * random UUID is created. Example: {5: [d1, d2]} with only d1 stored updates d1 to directory 5
     * and inserts d2 for directory 5. An empty map does nothing.
     */
    public void rollbackMovedDomains(final Map<Integer, List<String>> movedDomains, final String tenantId) {
        if (movedDomains.isEmpty()) {
            return;
        }
        for (Map.Entry<Integer, List<String>> directoryDomainsEntry: movedDomains.entrySet()) {
            Integer directoryInternalId = directoryDomainsEntry.getKey();
            for (String domain: directoryDomainsEntry.getValue()) {
                Optional<DirectoryDomainDb> directoryDomainDbOptional = directoryDomainRepository.findByNameAndTenantId(domain, tenantId);
                DirectoryDomainDb directoryDomainDb;
                if (directoryDomainDbOptional.isPresent()) {
                    directoryDomainDb = directoryDomainDbOptional.get();
                    directoryDomainDb.setDirectoryId(directoryInternalId);
                } else {
                    directoryDomainDb = new DirectoryDomainDb();
                    directoryDomainDb.setDirectoryId(directoryInternalId);
                    directoryDomainDb.setTenantId(tenantId);
                    directoryDomainDb.setName(domain);
                    directoryDomainDb.setId(UUID.randomUUID());
                }
                saveDirectoryDomains(directoryDomainDb);
                log.info("Restore moved domain {} to directory with id  {}", domain, directoryInternalId);
            }
        }
    }

    /**
     * Restores the original identity providers only when the tracker recorded at least one updated
     * provider. If the updated list is null or empty, nothing is restored, even when original
     * providers are listed. Each provider is reloaded by id within the tenant, and its JIT flag
     * and directory ids are replaced before the profile mappings.
     */
    private void rollbackIdentityProvider(final String tenantId,
                                          final List<IdentityProviderProperties> originalIdentityProviderProperties,
                                          final List<IdentityProviderProperties> updatedIdentityProviderProperties) {
        if (CollectionUtils.isEmpty(updatedIdentityProviderProperties)) {
            return;
        }
        for (IdentityProviderProperties identityProvider : originalIdentityProviderProperties) {
            final IdentityProvider existingIdp = getOrFail(tenantId, identityProvider.getIdentityProviderId());
            existingIdp.setJitEnabled(identityProvider.isJitEnabled());
            existingIdp.setDirectoryIds(identityProvider.getDirectoryIds());
            SamlProfileTO samlProfileTO = identityProvider.getSamlProfileTO();
            // SAML mappings are restored only when both the stored provider and the recorded
            // properties have a SAML profile; otherwise the stored profile stays as it is. The
            // identity attribute part also needs identity info on both sides.
            if (existingIdp.getIdpSamlProfile() != null && samlProfileTO != null) {
                SamlProfileTO.SamlIdentityAttributeTO samlIdentityInfo = samlProfileTO.getSamlIdentityUserAttributeMapping();
                if (existingIdp.getIdpSamlProfile().getSamlIdentityInfo() != null && samlIdentityInfo != null) {
                    existingIdp.getIdpSamlProfile().getSamlIdentityInfo().withSamlAttributeName(samlIdentityInfo.getSamlAttributeName());
                    existingIdp.getIdpSamlProfile().getSamlIdentityInfo().withIdmAttribute(samlIdentityInfo.getIdmAttribute());
                    existingIdp.getIdpSamlProfile().getSamlIdentityInfo().withSamlAttributeFormat(samlIdentityInfo.getSamlAttributeFormat());
                }
                existingIdp.getIdpSamlProfile().withJitGroupMembershipAttrName(samlProfileTO.getJitGroupMembershipAttrName());
                existingIdp.getIdpSamlProfile().withSamlNameIdUserAttributeMapping(samlProfileTO.getSamlNameIdUserAttributeMapping());
                existingIdp.getIdpSamlProfile().withRequestNameIdFormatType(samlProfileTO.getRequestNameIdFormatType());
            }
            OidcProfileTO oidcProfileTO = identityProvider.getOidcProfileTO();
            // The OIDC profile follows the same rule: its three mappings are overwritten only when
            // both sides have a profile.
            if (existingIdp.getIdpOidcProfile() != null && oidcProfileTO != null) {
                existingIdp.getIdpOidcProfile().withOpenIdUserIdentifierAttribute(oidcProfileTO.getOpenIdUserIdentifierAttribute());
                existingIdp.getIdpOidcProfile().withInternalUserIdentifierAttribute(oidcProfileTO.getInternalUserIdentifierAttribute());
                existingIdp.getIdpOidcProfile().withOidcUserAttributeMapping(oidcProfileTO.getOidcUserAttributeMapping());
            }
            // Each provider is saved with a new modified date before the next one is loaded.
            updateIdentityProvider(existingIdp);
            log.info("Restore identity provider with id {}", identityProvider.getIdentityProviderId());
        }
    }

    /**
     * The original directory must still exist even when updatedDirectory is null. Only when an
     * updated directory was recorded are its type, source, pre-provisioned groups and their
     * enabled flag copied back from the original.
     */
    private void rollbackDirectory(final Directory originalDirectory, final Directory updatedDirectory) {
        Optional<DirectoryDb> fetchedDirectoryOptional = directoryRepository.findById(originalDirectory.getId());
        if (fetchedDirectoryOptional.isEmpty()) {
            throw DirectoryNotFoundException.withId(String.valueOf(originalDirectory.getId()));
        }
        if (updatedDirectory != null) {
            DirectoryDb directoryDb = fetchedDirectoryOptional.get();
            directoryDb.setType(originalDirectory.getType());
            directoryDb.setSource(originalDirectory.getSource());
            directoryDb.setPreProvisionedGroups(originalDirectory.getPreProvisionedGroups());
            directoryDb.setPreProvisionedGroupsEnabled(originalDirectory.isPreProvisionedGroupsEnabled());
            updateDirectory(directoryDb);
            log.info("Restore directory with id {}", directoryDb.getId());
        }
    }

    /**
     * Rejects a directory without an internal id, stamps the last-modified date in UTC, applies
     * withTenantIdOnDomains and saves the result. The cast succeeds only if the object is a
     * DirectoryDb at runtime, as it is when called from rollbackDirectory.
     */
    public Directory updateDirectory(final Directory directory) {
        if (directory.getInternalId() == null) {
            throw new IllegalArgumentException("Directory being updated can not have internal id absent.");
        }

        return directoryRepository.save((DirectoryDb) directory
                .withLastModifiedDate(LocalDateTime.now(Clock.systemUTC()))
                .withTenantIdOnDomains());
    }

    /**
     * Casts the provider returned by withModifiedDate to IdentityProviderDb and saves it.
     */
    private void updateIdentityProvider(final IdentityProvider identityProvider) {
        identityProviderRepository.save((IdentityProviderDb) identityProvider.withModifiedDate());
    }

    private void saveDirectoryDomains(final DirectoryDomainDb directoryDomainDb) {
        log.info("Save domain for directory internal id {}", directoryDomainDb.getDirectoryId());
        directoryDomainRepository.save(directoryDomainDb);
    }

    /**
     * Same lookup as get, narrowed to the entity type; a provider that is absent or belongs to
     * another tenant causes IdentityProviderNotFoundException carrying the id.
     */
    private IdentityProviderDb getOrFail(final String tenantId, final UUID identityProviderId) {
        return get(tenantId, identityProviderId)
                .map(IdentityProviderDb.class::cast)
                .orElseThrow(() -> IdentityProviderNotFoundException.withIdpId(String.valueOf(identityProviderId)));
    }

    /**
     * Finds the provider by id alone, then drops it when its tenant differs from tenantId, so a
     * provider of another tenant reads as not found.
     */
    private Optional<IdentityProvider> get(String tenantId, final UUID idpId) {
        return identityProviderRepository.findByIdpId(idpId)
                .map(IdentityProvider.class::cast)
                .filter(idp -> tenantId.equals(idp.getTenantId()));
    }
}
