package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.usergroup.datastore.entity.AttributeMappingDb;
import com.vmware.vidm.usergroup.model.business.AttributeMapping;

import jakarta.transaction.Transactional;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;

/**
 * Attribute mapping service. Work runs on the datastore executor, and failures are routed through
 * convertAndThrow.
 */
@Service
public class AttributeMappingRdsDataService extends AbstractRdsDataService implements AttributeMappingDataService {

    private final AttributeMappingRepository attributeMappingRepository;
    private final ContextPassingExecutor executor;

    @Autowired
    public AttributeMappingRdsDataService(AttributeMappingRepository attributeMappingRepository,
            @Qualifier(DataStoreConstants.DATASTORE_EXECUTOR_NAME) ContextPassingExecutor contextPassingExecutor) {
        this.attributeMappingRepository = attributeMappingRepository;
        this.executor = contextPassingExecutor;
    }

    /**
     * Stream.toList returns an unmodifiable list, so callers cannot add to or remove from the
     * result.
     */
    @Override
    public CompletableFuture<List<AttributeMapping>> getAll(String tenantId, UUID directoryConfigId) {
        return CompletableFuture.supplyAsync(() -> attributeMappingRepository.findByDirectoryConfigId(tenantId, directoryConfigId)
                                                           .stream()
                                                           .map(AttributeMapping.class::cast)
                                                           .toList(), executor)
                          .exceptionally(this::convertAndThrow);
    }

    @Override
    public CompletableFuture<List<AttributeMapping>> save(List<AttributeMapping> attributeMappings) {
        return CompletableFuture.supplyAsync(() -> saveEntities(toEntities(attributeMappings)), executor)
                .exceptionally(this::convertAndThrow);
    }

    @Transactional
    @Override
    public CompletableFuture<List<AttributeMapping>> updateMapping(String tenantId, UUID directoryConfigId, List<AttributeMapping> attributeMappings) {
        // The type check, delete and save all run on the calling thread inside the caller's
        // transaction. If any of them throws, the exception reaches the caller directly rather
        // than as a failed future.
        var enrichedAttributeMappings = toEntities(attributeMappings);
        attributeMappingRepository.deleteAllByDirectoryConfigId(directoryConfigId);
        // the rows were deleted above, so every mapping is stored anew: Hibernate 6 refuses to merge a
        // detached entity whose row is gone
        attributeMappings.forEach(attributeMapping -> attributeMapping.setId(null));
        return CompletableFuture.completedFuture(saveEntities(enrichedAttributeMappings));
    }

    /**
     * toList materializes the stream before anything is saved, so every element is type-checked
     * first. One wrong type stops the whole batch before anything is written.
     */
    private List<AttributeMappingDb> toEntities(List<AttributeMapping> attributeMappings) {
        return attributeMappings
                .stream()
                .map(this::toEntity)
                .toList();
    }

    private List<AttributeMapping> saveEntities(List<AttributeMappingDb> entities) {
        return attributeMappingRepository
                .saveAll(entities)
                .stream()
                .map(AttributeMapping.class::cast)
                .collect(Collectors.toList());
    }

    /**
     * Mappings are their own entities, so this checked cast returns the same object and rejects
     * any other implementation.
     */
    private AttributeMappingDb toEntity(AttributeMapping attributeMapping) {
        if (!(attributeMapping instanceof AttributeMappingDb)) {
            throw new IllegalStateException("Invalid Attribute Mapping entity type");
        }
        return (AttributeMappingDb) attributeMapping;
    }
}
