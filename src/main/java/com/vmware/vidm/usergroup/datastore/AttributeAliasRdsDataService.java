/*
 * Runs attribute alias and attribute definition reads and writes on a dedicated executor and
 * returns each result as a CompletableFuture. Business objects going in are cast down to their JPA
 * entity classes: aliases go through the type-checked toEntity and definitions through a plain
 * cast. Entities coming back are cast up to the business interfaces. Bulk init, persist and the
 * tenant-wide delete go through the custom repository, while lookups use the plain or read-only
 * repositories. The stream mapping runs inside each async task, so a bad element fails the
 * returned future instead of throwing to the caller.
 */
package com.vmware.vidm.usergroup.datastore;

import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.common.tracing.aop.TraceSubsegment;
import com.vmware.vidm.usergroup.datastore.entity.AttributeAliasDb;
import com.vmware.vidm.usergroup.datastore.entity.AttributeDefinitionDb;
import com.vmware.vidm.usergroup.datastore.utils.RepositoryUtil;
import com.vmware.vidm.usergroup.model.ResourceType;
import com.vmware.vidm.usergroup.model.business.AttributeAlias;
import com.vmware.vidm.usergroup.model.business.AttributeDefinition;
import com.vmware.vidm.usergroup.readonly.datastore.AttributeAliasReadOnlyRepository;
import com.vmware.vidm.usergroup.readonly.datastore.AttributeDefinitionReadOnlyRepository;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.annotation.ParametersAreNonnullByDefault;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.CollectionUtils;

/**
 * Parameters are non-null by default. persist and the two lookups read their arguments inside the
 * async task, so a null there fails the future with NullPointerException rather than throwing at
 * the call.
 */
@Service
@ParametersAreNonnullByDefault
@TraceSubsegment
public class AttributeAliasRdsDataService extends AbstractRdsDataService implements AttributeAliasDataService {

    /**
     * Plain JPA repository, used only for the tenant-wide alias listing in getAll.
     */
    private final AttributeAliasRepository repository;
    /**
     * Read-only repository behind the modification-window and internal-id lookups.
     */
    private final AttributeAliasReadOnlyRepository readOnlyRepository;
    /**
     * Read-only source for definition listings; in this class definitions are written only through
     * customRepository.
     */
    private final AttributeDefinitionReadOnlyRepository definitionRepository;
    /**
     * Handles the multi-table work: init, persist and the tenant-wide delete.
     */
    private final AttributeAliasCustomRepository customRepository;
    /**
     * Every async task in this class is submitted here, never to the common fork-join pool.
     */
    private final ContextPassingExecutor executor;

    /**
     * The qualifier picks the executor bean registered under
     * DataStoreConstants.DATASTORE_EXECUTOR_NAME.
     */
    @Autowired
    public AttributeAliasRdsDataService(AttributeAliasRepository repository,
                                        AttributeAliasReadOnlyRepository readOnlyRepository,
                                        AttributeDefinitionReadOnlyRepository definitionRepository,
                                        AttributeAliasCustomRepository customRepository,
                                        @Qualifier(DataStoreConstants.DATASTORE_EXECUTOR_NAME) ContextPassingExecutor executor) {
        this.repository = repository;
        this.readOnlyRepository = readOnlyRepository;
        this.definitionRepository = definitionRepository;
        this.customRepository = customRepository;
        this.executor = executor;
    }

    /**
     * Loads every alias of the tenant on the executor and casts each entity to AttributeAlias; any
     * failure goes through the inherited convertAndThrow.
     */
    @Override
    public CompletableFuture<List<AttributeAlias>> getAll(String tenantId) {
        return CompletableFuture.supplyAsync(() -> repository.findByTenantId(tenantId)
                                          .stream()
                                          .map(AttributeAlias.class::cast)
                                          .collect(Collectors.toList()), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Lists the tenant's definitions of one resource type, cast from entities to
     * AttributeDefinition, with failures passed to convertAndThrow.
     */
    @Transactional(readOnly = true)
    @Override
    public CompletableFuture<List<AttributeDefinition>> getAllDefinitions(String tenantId, ResourceType resourceType) {
        return CompletableFuture
            .supplyAsync(() -> definitionRepository
                              .findByTenantIdAndResourceType(tenantId, resourceType)
                              .stream()
                              .map(AttributeDefinition.class::cast)
                              .collect(Collectors.toList()), executor)
            .exceptionally(this::convertAndThrow);
    }

    /**
     * Stores aliases and definitions in one custom-repository call and returns the saved aliases.
     * Each element passes through RepositoryUtil.asEntityToSaveOrUpdate before its cast. An alias
     * that is not an AttributeAliasDb raises IllegalStateException inside the task, and a
     * definition that is not an AttributeDefinitionDb raises ClassCastException; both then pass
     * through convertAndThrow.
     */
    @Override
    public CompletableFuture<List<AttributeAlias>> init(String tenantId,
                                                        List<AttributeAlias> attributeAliases,
                                                        List<AttributeDefinition> attributeDefinitions) {
        // Null or empty on either side returns an already failed future and schedules nothing,
        // e.g. two aliases with an empty definition list. This IllegalArgumentException does not
        // pass through convertAndThrow.
        if(CollectionUtils.isEmpty(attributeAliases) || CollectionUtils.isEmpty(attributeDefinitions)) {
            return CompletableFutures.failed(new IllegalArgumentException("List of AttributeAliases and definitions should not be null or empty!"));
        }
        return CompletableFuture.supplyAsync(() -> customRepository.init(tenantId,
                                attributeAliases.stream()
                                                .map(RepositoryUtil::asEntityToSaveOrUpdate)
                                                .map(this::toEntity)
                                                .collect(Collectors.toList()),
                                attributeDefinitions.stream()
                                                    .map(RepositoryUtil::asEntityToSaveOrUpdate)
                                                    .map(AttributeDefinitionDb.class::cast)
                                                    .collect(Collectors.toList())), executor)
                .thenApply(savedAttrAliases -> savedAttrAliases.stream()
                                                               .map(AttributeAlias.class::cast)
                                                               .collect(Collectors.toList()))
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Sends alias and definition deletions and upserts to the custom repository in one call. Only
     * the upsert lists pass through RepositoryUtil.asEntityToSaveOrUpdate, while the delete lists
     * are cast as they are. Unlike init, empty lists are accepted and passed on as empty entity
     * lists.
     */
    @Override
    public CompletableFuture<Void> persist(String tenantId,
                              List<AttributeAlias> forDelete,
                              List<AttributeAlias> forUpsert,
                              List<AttributeDefinition> definitionForDelete,
                              List<AttributeDefinition> definitionForUpsert) {
        return CompletableFuture.runAsync(() -> customRepository.persist(tenantId,
                forDelete.stream().map(this::toEntity).collect(Collectors.toList()),
                forUpsert.stream()
                        .map(RepositoryUtil::asEntityToSaveOrUpdate)
                        .map(this::toEntity).collect(Collectors.toList()),
                definitionForDelete.stream()
                        .map(AttributeDefinitionDb.class::cast)
                        .collect(Collectors.toList()),
                definitionForUpsert.stream()
                        .map(RepositoryUtil::asEntityToSaveOrUpdate)
                        .map(AttributeDefinitionDb.class::cast)
                        .collect(Collectors.toList())), executor)
        .exceptionally(this::convertAndThrow);
    }

    /**
     * Checks the runtime type before casting, so a different AttributeAlias implementation gives
     * an IllegalStateException with a readable message rather than a ClassCastException. It is
     * only called inside async tasks, so the error fails the future.
     */
    private AttributeAliasDb toEntity(AttributeAlias attributeAlias) {
        if (!(attributeAlias instanceof AttributeAliasDb)) {
            throw new IllegalStateException("Invalid Attribute Alias entity type");
        }
        return (AttributeAliasDb) attributeAlias;
    }

    /**
     * Hands the tenant id to the custom repository's combined delete on the executor; the future
     * completes with null.
     */
    @Override
    public CompletableFuture<Void> deleteAttributeDefinitionsAndAliasByTenantId(String tenantId) {
        return CompletableFuture.runAsync(() ->
                customRepository.deleteAttributeDefinitionsAndAliasByTenantId(tenantId), executor)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Passes a time window, a row cursor and a page limit to the read-only repository and casts
     * the rows to AttributeAlias.
     */
    @Override
    public CompletableFuture<List<AttributeAlias>> findEntitiesLastModifiedBetween(String tenantId,
                                                                                   LocalDateTime beginDateTime,
                                                                                   LocalDateTime endDateTime,
                                                                                   Optional<Long> rowBegin,
                                                                                   int limit) {
        // An absent rowBegin becomes 0. The Long is narrowed with intValue, so values past
        // Integer.MAX_VALUE wrap, e.g. 2147483648 becomes -2147483648. PageRequest.of(0, limit)
        // asks only for the first page of at most limit rows. A limit below 1 makes PageRequest.of
        // throw inside the task, failing the future.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.findLastModifiedBetweenBeginningWithRowId(
                tenantId,
                beginDateTime,
                endDateTime,
                rowBegin.map(Long::intValue).orElse(0),
                PageRequest.of(0, limit)), executor)
                .thenApply(attributeAliasDbs -> attributeAliasDbs
                        .stream()
                        .map(AttributeAlias.class::cast)
                        .collect(Collectors.toList()));
    }

    /**
     * Fetches the tenant's aliases whose internal ids are in the given set.
     */
    @Override
    public CompletableFuture<List<AttributeAlias>> findEntitiesToProcessByInternalIds(String tenantId, Set<Long> internalIds) {
        // Ids are narrowed to int and collected into a new set, so {5, 7} is queried as the
        // Integer set {5, 7}. Two longs that narrow to the same int collapse into one entry.
        return CompletableFuture.supplyAsync(() -> readOnlyRepository.findAllByTenantIdAndInternalIdIn(
                tenantId, internalIds.stream().map(Long::intValue).collect(Collectors.toSet())), executor)
                .thenApply(attributeAliasDbs -> attributeAliasDbs
                        .stream()
                        .map(AttributeAlias.class::cast)
                        .collect(Collectors.toList()));
    }
}
