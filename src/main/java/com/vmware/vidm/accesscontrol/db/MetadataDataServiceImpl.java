/*
 * Manages service metadata records and the built-in rule sets linked to them. Reads go directly to
 * ServiceMetadataRepository. Adding and updating first stamp ids or dates on the metadata, then
 * prepareRuleSetsAndUpdate stamps the rule sets, refreshes the metadata's built-in rule-set ids
 * and hands the metadata, the new and changed rule sets and the deletions to
 * ServiceMetadataCustomRepository in a single call. Model objects passed in must be the Db entity
 * classes returned by the a* factories, because they are cast, not converted. All repository work
 * runs on the dbOperationsExecutor.
 */
package com.vmware.vidm.accesscontrol.db;

import static com.vmware.vidm.common.exception.util.ExceptionUtils.cleanseTop;
import static java.util.Collections.emptyList;
import static java.util.Optional.ofNullable;
import static java.util.UUID.randomUUID;
import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toMap;
import static org.springframework.util.CollectionUtils.isEmpty;

import com.vmware.vidm.accesscontrol.MetadataDataService;
import com.vmware.vidm.accesscontrol.db.entity.MetadataTemplateElementDb;
import com.vmware.vidm.accesscontrol.db.entity.RuleSetDb;
import com.vmware.vidm.accesscontrol.db.entity.ServiceLinkDb;
import com.vmware.vidm.accesscontrol.db.entity.ServiceMetadataDb;
import com.vmware.vidm.accesscontrol.db.repository.ServiceMetadataCustomRepository;
import com.vmware.vidm.accesscontrol.db.repository.ServiceMetadataRepository;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.stereotype.Service;

@Service
@Nonnull
public class MetadataDataServiceImpl extends AbstractDataServiceImpl implements MetadataDataService {

    private final ServiceMetadataRepository serviceMetadataRepository;
    private final ServiceMetadataCustomRepository serviceMetadataCustomRepository;
    private final ContextPassingExecutor executor;

    @Autowired
    public MetadataDataServiceImpl(ServiceMetadataRepository repository,
                                   ServiceMetadataCustomRepository serviceMetadataCustomRepository,
                                   @Qualifier(value = "dbOperationsExecutor") ContextPassingExecutor executor) {
        this.executor = executor;
        this.serviceMetadataRepository = repository;
        this.serviceMetadataCustomRepository = serviceMetadataCustomRepository;
    }

    /**
     * The three a* factories return the entity classes that this service later casts its inputs
     * to.
     */
    @Override
    public ServiceMetadata aServiceMetadata() {
        return new ServiceMetadataDb();
    }

    @Override
    public MetadataTemplateElement aMetadataTemplateElement() {
        return new MetadataTemplateElementDb();
    }

    @Override
    public ServiceLink aServiceLink() {
        return new ServiceLinkDb();
    }

    @Override
    public CompletableFuture<Optional<ServiceMetadata>> getMetaDataByName(final String serviceName) {
        // handleAsync receives either the result or the exception. When the cleansed exception is
        // an EmptyResultDataAccessException, handleException returns normally and the null result
        // becomes Optional.empty(). Any other exception goes to convertAndThrow.
        return CompletableFuture.supplyAsync(() ->
                serviceMetadataRepository.findByServiceName(serviceName), executor)
            .handleAsync((serviceMetadataDb, ex) -> {
                if (ex != null) {
                    handleException(ex);
                }
                return ofNullable(serviceMetadataDb);
            }, executor);
    }

    @Override
    public CompletableFuture<Map<String, ServiceMetadata>> getAllServiceMetadata() {
        // toMap throws IllegalStateException if two rows share a service name, and that failure
        // passes through convertAndThrow like a database error.
        return CompletableFuture.<Map<String, ServiceMetadata>>supplyAsync(() ->
                        serviceMetadataRepository.findAll().stream()
                            .collect(toMap(ServiceMetadata::getServiceName, s -> s)), executor)
            .exceptionally(this::convertAndThrow);
    }

    /**
     * Update existed ServiceMetadata and add/update/delete Built-in ruleSets linked with it.
     *
     * @param serviceMetadata ServiceMetadata object, whose value and built-in ruleSets link should be updated.
     * @param ruleSetsToAdd new RuleSets, which should be linked with ServiceMetadata.
     * @param ruleSetsToUpdate RuleSets, linked with ServiceMetadata, which should be updated with new values.
     * @param ruleSetsToDelete RuleSets, which should be deleted and should be unlinked from ServiceMetadata.
     * @return updated ServiceMetadata object.
     */
    @Override
    public CompletableFuture<ServiceMetadata> updateServiceMetadata(ServiceMetadata serviceMetadata,
                                                                    List<RuleSet> ruleSetsToAdd,
                                                                    List<RuleSet> ruleSetsToUpdate,
                                                                    List<RuleSet> ruleSetsToDelete) {

        // withModifiedDate is applied and the cast is made inside the first stage. A non-entity
        // input fails there, and thenCompose then skips prepareRuleSetsAndUpdate and its
        // exceptionally, so that failure reaches the caller unconverted.
        return CompletableFuture.supplyAsync(() -> asServiceMetadataDb(serviceMetadata.withModifiedDate()), executor)
            .thenCompose(serviceMetadataToUpdate ->
                prepareRuleSetsAndUpdate(serviceMetadataToUpdate, ruleSetsToAdd, ruleSetsToUpdate, ruleSetsToDelete));
    }

    /**
     * Null and empty lists both yield an empty list. Any element that is not a RuleSetDb throws
     * ClassCastException inside the calling future.
     */
    private List<RuleSetDb> asRuleSetDbList(List<RuleSet> ruleSets) {
        return nullSafeList(ruleSets).stream()
            .map(RuleSetDb.class::cast).collect(toList());
    }

    /**
     * Add new ServiceMetadata and add the Built-in ruleSets linked with it.
     *
     * @param serviceMetadata new ServiceMetadata object, which should be stored in DB.
     * @return saved ServiceMetadata object.
     */
    @Override
    public CompletableFuture<ServiceMetadata> addServiceMetadata(ServiceMetadata serviceMetadata) {
        // New metadata gets a random UUID and a creation date. Its own built-in rule sets are all
        // passed as additions, so each of them is given a fresh random id, replacing any id it
        // already had.
        return CompletableFuture.supplyAsync(() ->
            asServiceMetadataDb(serviceMetadata.withId(randomUUID()).withCreatedDate()), executor)
            .thenCompose(newServiceMetadata -> prepareRuleSetsAndUpdate(newServiceMetadata,
                newServiceMetadata.getBuiltInRuleSets(),
                emptyList(),
                emptyList()));
    }

    private CompletableFuture<ServiceMetadata> prepareRuleSetsAndUpdate(ServiceMetadataDb serviceMetadataDb,
                                                            List<RuleSet> ruleSetsToAdd,
                                                            List<RuleSet> ruleSetsToUpdate,
                                                            List<RuleSet> ruleSetsToDelete) {
        // Additions get a new random id and a creation date, while updates keep their id and get a
        // modified date. Additions come first in the combined list. These mutations run before the
        // async save is scheduled, so the rule-set objects passed in are already altered even if
        // the save later fails.
        final List<RuleSetDb> ruleSetsToAddOrUpdate = Stream
            .concat(nullSafeList(ruleSetsToAdd).stream()
                        .map(ruleSet -> ((RuleSetDb) ruleSet.withId(randomUUID()).withCreatedDate())),
                        nullSafeList(ruleSetsToUpdate).stream()
                            .map(ruleSet -> ((RuleSetDb) ruleSet.withModifiedDate())))
            .collect(toList());

            // 1.Save original 'ServiceMetadata' entity with all linked RuleSets ids (including update and adding
            // - for setting valid ids in 'builtInRuleSetIds')
            // 2.Persist all new RuleSets.
            // 3.Delete all RuleSets that should be deleted.
            serviceMetadataDb.withBuiltInRuleSetIds(getRuleSetUuids(serviceMetadataDb));

            // The deletions are cast to RuleSetDb only here, within the same call that saves the
            // metadata and the added or updated rule sets. The saved entity is widened to the
            // model interface, and any failure goes through convertAndThrow.
            return CompletableFuture.supplyAsync(() ->
                serviceMetadataCustomRepository.saveServiceMetadataWithBuiltInRuleSetChanges(serviceMetadataDb,
                    ruleSetsToAddOrUpdate,
                    asRuleSetDbList(ruleSetsToDelete)), executor)
                .thenApply(ServiceMetadata.class::cast)
                .exceptionally(this::convertAndThrow);
    }

    /**
     * Spring's CollectionUtils.isEmpty treats null and empty alike, so both become
     * Collections.emptyList(). A non-empty list is returned as the same instance.
     */
    private <T> List<T> nullSafeList(List<T> list) {
        return isEmpty(list) ? emptyList() : list;
    }

    /**
     * Accepts only ServiceMetadataDb instances. Anything else throws IllegalArgumentException
     * naming its class.
     */
    private ServiceMetadataDb asServiceMetadataDb(Object serviceMetadata) {
        if (serviceMetadata instanceof ServiceMetadataDb) {
            return (ServiceMetadataDb) serviceMetadata;
        }
        throw new IllegalArgumentException("Unsupported entity type : " + serviceMetadata.getClass());
    }

    private void handleException(Throwable ex) {
        // cleanseTop is used only to decide whether the failure means "no row". The original
        // exception, not the cleansed one, is what convertAndThrow receives.
        Throwable cleansedEx = cleanseTop(ex);
        if (cleansedEx instanceof EmptyResultDataAccessException) {
            return;
        }
        convertAndThrow(ex);
    }

}
