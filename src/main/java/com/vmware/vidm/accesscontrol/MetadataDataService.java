package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Interface defining methods for managing ServiceMetadata
 */
@Nonnull
public interface MetadataDataService {
    /**
     * Returns a service metadata by name
     *
     * @param name name of the service
     * @return optional of Service Metadata or empty in case no metadata was found
     */
    CompletableFuture<Optional<ServiceMetadata>> getMetaDataByName(String name);

    /**
     * Returns all services Metadata
     * @return map of service metadata
     */
    CompletableFuture<Map<String, ServiceMetadata>> getAllServiceMetadata();

    /**
     * Update existing metadata
     *
     * @param metaData service metadata that should be updated
     * @param rulesetsToBeAdded rule sets to be added
     * @param ruleSetsToUpdate rule sets to be updated
     * @param ruleSetsToDelete rule sets to be deleted
     * @return result of db operation
     */
    CompletableFuture<ServiceMetadata> updateServiceMetadata(ServiceMetadata metaData,
                                                             List<RuleSet> rulesetsToBeAdded,
                                                             List<RuleSet> ruleSetsToUpdate,
                                                             List<RuleSet> ruleSetsToDelete);

    /**
     * Save new service metadata to db
     *
     * @param metaData metadata to be saved
     * @return result of db operation
     */
    CompletableFuture<ServiceMetadata> addServiceMetadata(ServiceMetadata metaData);

    ServiceMetadata aServiceMetadata();

    /**
     * Factory for a new template element instance.
     */
    MetadataTemplateElement aMetadataTemplateElement();

    /**
     * Factory for a new service link instance.
     */
    ServiceLink aServiceLink();

    /**
     * Returns null, not an empty list, when the metadata has no built-in rule sets, so callers
     * must check for null before iterating. Otherwise it gives one id per rule set, in the same
     * order and with duplicates kept. A null metaData throws NullPointerException.
     */
    default List<UUID> getRuleSetUuids(ServiceMetadata metaData) {
        return metaData.getBuiltInRuleSets() == null
            ? null : metaData.getBuiltInRuleSets().stream().map(RuleSet::getId).collect(Collectors.toList());
    }
}
