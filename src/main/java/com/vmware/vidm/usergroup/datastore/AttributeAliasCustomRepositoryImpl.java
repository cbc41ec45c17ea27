/*
 * Implements the custom alias repository by coordinating the alias, definition, user-attribute and
 * change-event-log repositories inside one transaction per public method. persist applies a
 * precomputed diff. It first deletes aliases and logs deletion events by resource internal id. It
 * then deletes definitions along with the user attribute values that reference them. Finally it
 * saves definitions and aliases and logs creation events only for aliases that were new. init
 * refuses a tenant that already has aliases.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;
import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;
import com.vmware.vidm.usergroup.datastore.entity.ResourceChangeEventLogDb;
import com.vmware.vidm.usergroup.datastore.exception.AttributeDefinitionsAlreadyInitializedException;
import com.vmware.vidm.usergroup.datastore.provisioning.ResourceChangeEventLogFactory;
import com.vmware.vidm.usergroup.datastore.repository.ResourceChangeEventLogRepository;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.springframework.stereotype.Repository;

@Repository
public class AttributeAliasCustomRepositoryImpl implements AttributeAliasCustomRepository {

    private final AttributeAliasRepository repository;
    private final AttributeDefinitionRepository attributeDefinitionRepository;
    private final UserAttributeRepository userAttributeRepository;
    private final ResourceChangeEventLogFactory resourceChangeEventLogFactory;
    private final ResourceChangeEventLogRepository resourceChangeEventLogRepository;

    public AttributeAliasCustomRepositoryImpl(AttributeAliasRepository repository,
                                              AttributeDefinitionRepository attributeDefinitionRepository,
                                              UserAttributeRepository userAttributeRepository,
                                              ResourceChangeEventLogFactory resourceChangeEventLogFactory,
                                              ResourceChangeEventLogRepository resourceChangeEventLogRepository) {
        this.repository = repository;
        this.attributeDefinitionRepository = attributeDefinitionRepository;
        this.userAttributeRepository = userAttributeRepository;
        this.resourceChangeEventLogFactory = resourceChangeEventLogFactory;
        this.resourceChangeEventLogRepository = resourceChangeEventLogRepository;
    }

    /**
     * All four lists must be non-null; empty lists skip their step. Deletions run before saves,
     * and every step shares this method's transaction.
     */
    @Override
    @Transactional
    public void persist(String tenantId,
                        List<AttributeAliasDb> forDeletion,
                        List<AttributeAliasDb> forUpsert,
                        List<AttributeDefinitionDb> definitionsForDelete,
                        List<AttributeDefinitionDb> definitionsForUpsert) {
        if (!forDeletion.isEmpty()) {
            repository.deleteAll(forDeletion);
            // Event ids come from the passed entities. The flag is true here for deletions and
            // false in saveAttributeAlias for creations.
            List<Long> deletedResourceInternalIds = forDeletion.stream().map(AttributeAliasDb::getResourceInternalId).collect(Collectors.toList());
            resourceChangeEventLogRepository.saveAll(resourceChangeEventLogFactory.attributeDefinitionEvent(tenantId, deletedResourceInternalIds, true)
                    .stream()
                    .map(ResourceChangeEventLogDb.class::cast)
                    .collect(Collectors.toList()));
        }

        if (!definitionsForDelete.isEmpty()) {
            attributeDefinitionRepository.deleteAll(definitionsForDelete);
            // User attribute values are removed by the internal ids of the deleted definitions.
            // The flush pushes these deletes to the database before the saves that follow in the
            // same transaction.
            userAttributeRepository.deleteByUadIdIn(
                    definitionsForDelete.stream().map(AttributeDefinitionDb::getInternalId).collect(Collectors.toList()));
            userAttributeRepository.flush();
        }

        // Definitions are saved before aliases; the saved definitions returned are not used.
        saveDefinitionsToDb(definitionsForUpsert);
        List<AttributeAliasDb> savedAttributeAliasDbs = saveToDb(forUpsert);
        // Both lists are passed: the originals still show which aliases were new, while the saved
        // copies carry the generated resource internal ids.
        saveAttributeAlias(tenantId, savedAttributeAliasDbs, forUpsert);
    }

    @Override
    @Transactional
    public List<AttributeAliasDb> init(String tenantId,
                                       List<AttributeAliasDb> aliases,
                                       List<AttributeDefinitionDb> attributeDefinitions) {
        // This is check-then-insert within the transaction. Any existing alias for the tenant
        // counts as initialized, whatever definitions exist.
        if (checkTenantUadInitialized(tenantId)) {
            throw AttributeDefinitionsAlreadyInitializedException.withId(tenantId);
        }
        attributeDefinitionRepository.saveAll(attributeDefinitions);
        // Returns the saved aliases. No change events are logged on init.
        return saveToDb(aliases);
    }

    @Transactional
    @Override
    public void deleteAttributeDefinitionsAndAliasByTenantId(String tenantId) {
        // Aliases are removed before definitions, and no change events are logged here.
        repository.deleteByTenantId(tenantId);
        attributeDefinitionRepository.deleteByTenantId(tenantId);
    }

    /**
     * Example: upserts X (new) and Y (existing). newAliasIds is {X.id}, so only X's saved copy
     * passes the filter and contributes its now-assigned resource internal id, giving one creation
     * event. Matching is by UUID because saveAll's results need not be the same instances. The
     * factory is called even when no alias is new.
     */
    private void saveAttributeAlias(String tenantId, List<AttributeAliasDb> savedAttributeAliasDbs, List<AttributeAliasDb> aliases) {
        Set<UUID> newAliasIds = aliases.stream().filter(alias -> RepositoryUtil.isNewEntity(alias.getResourceInternalId()))
                .map(AttributeAliasDb::getId).collect(Collectors.toSet());
        List<Long> newAliasInternalIds = savedAttributeAliasDbs.stream().filter(savedAttributeAliasDb -> newAliasIds.contains(savedAttributeAliasDb.getId()))
                .map(AttributeAliasDb::getResourceInternalId).collect(Collectors.toList());

        resourceChangeEventLogRepository.saveAll(resourceChangeEventLogFactory.attributeDefinitionEvent(tenantId, newAliasInternalIds, false)
                .stream()
                .map(ResourceChangeEventLogDb.class::cast)
                .collect(Collectors.toList()));
    }

    /**
     * An empty input is returned as-is without touching the repository.
     */
    private List<AttributeAliasDb> saveToDb(List<AttributeAliasDb> aliases) {
        if (aliases.isEmpty()) {
            return aliases;
        }

        return repository.saveAll(aliases);
    }

    private List<AttributeDefinitionDb> saveDefinitionsToDb(List<AttributeDefinitionDb> definitionDbs) {
        if (definitionDbs.isEmpty()) {
            return definitionDbs;
        }

        return attributeDefinitionRepository.saveAll(definitionDbs);
    }

    /**
     * True as soon as the tenant has at least one alias row.
     */
    private boolean checkTenantUadInitialized(String tenantId) {
        return !repository.findByTenantId(tenantId).isEmpty();
    }
}
