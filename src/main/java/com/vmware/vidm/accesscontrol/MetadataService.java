/*
 * Manages service metadata records on top of MetadataDataService: addOrUpdateMetadata adds a
 * record when its service name is new and otherwise updates the stored one. Read and write paths
 * attach the built-in rule sets named by a record's ids through RuleSetService when asked. A new
 * record's service prefix must not already be used by any stored record, ignoring case, and an
 * update may not change the prefix. Updates copy id, created date and version from the stored
 * record, and pass the data service the built-in rule sets to add, update and remove, as computed
 * by RuleSetCrudHelper. Prefix errors are thrown inside async stages, so callers see them as
 * exceptionally completed futures.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataInvalidException;
import com.vmware.vidm.accesscontrol.exceptions.ServiceMetadataNotFoundException;
import com.vmware.vidm.accesscontrol.model.MetadataTemplateElement;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceLink;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;

import jakarta.annotation.Nonnull;
import jakarta.validation.Valid;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.annotation.Validated;

@Nonnull
@Service
@Validated
public class MetadataService {

    private static final Logger log = LoggerFactory.getLogger(MetadataService.class);

    /**
     * Always true on the add and update paths, so the metadata they return carries its built-in
     * rule sets.
     */
    private static final boolean INCLUDE_BUILTIN_RULESETS = true;

    private final MetadataDataService metadataDataService;

    /**
     * Runs the async stages.
     */
    private final ContextPassingExecutor executor;
    private final RuleSetService ruleSetService;

    @Autowired
    public MetadataService(MetadataDataService metadataDataService,
                           @Qualifier("businessOperationsExecutor") ContextPassingExecutor executor,
                           RuleSetService ruleSetService) {
        this.metadataDataService = metadataDataService;
        this.executor = executor;
        this.ruleSetService = ruleSetService;
    }

    /**
     * These three methods only hand back what MetadataDataService returns; this class adds nothing
     * to them.
     */
    public ServiceMetadata aServiceMetadata() {
        return metadataDataService.aServiceMetadata();
    }

    public MetadataTemplateElement aMetadataTemplateElement() {
        return metadataDataService.aMetadataTemplateElement();
    }

    public ServiceLink aServiceLink() {
        return metadataDataService.aServiceLink();
    }

    /**
     * Adds or updates the service metadata
     */
    public CompletableFuture<ServiceMetadata> addOrUpdateMetadata(@Valid final ServiceMetadata serviceMetadata) {
        // Built in rule sets are global, so they are set to the default tenant id.
        setTenantIdForBuiltInRuleSets(serviceMetadata);

        // The lookup by service name decides between update and add, and the last stage loads the
        // saved record's built-in rule sets before it is returned.
        return metadataDataService.getMetaDataByName(serviceMetadata.getServiceName())
                .thenComposeAsync(existingServiceMetadata -> existingServiceMetadata.isPresent()
                        ? updateServiceMetadata(existingServiceMetadata.get(), serviceMetadata)
                        : addServiceMetadata(serviceMetadata), executor)
                .thenCompose(serviceMetadataUpdated ->
                        loadBuiltInRuleSetsIfRequired(serviceMetadataUpdated, INCLUDE_BUILTIN_RULESETS));
    }

    /**
     * For the list of builtin ruleset ids will remove builtin rule sets no longer associated with the service and
     * add new rule sets to those configured. Validation and any patching is also done for the service metadata
     *
     * @return Updated service metadata after being saved
     * @throws ServiceMetadataInvalidException
     */
    private CompletableFuture<ServiceMetadata> updateServiceMetadata(
            ServiceMetadata existingMetadata, ServiceMetadata serviceMetadata) throws ServiceMetadataInvalidException {
        log.info("Updating service metadata");
        // Throws before anything is loaded or saved; because this method runs inside
        // thenComposeAsync, the throw completes the caller's future exceptionally.
        validateUpdate(existingMetadata, serviceMetadata);

        // The stored record's built-in rule sets are loaded before the diff is taken against them.
        return loadBuiltInRuleSetsIfRequired(existingMetadata, INCLUDE_BUILTIN_RULESETS)
                .thenCompose(existingMetadataWithRuleSets -> {
                    // the updated version of a metadata needs to have the same id
                    serviceMetadata.withId(existingMetadata.getId());
                    // Created date and version come from the stored record, not from the incoming
                    // object, together with the id set above.
                    serviceMetadata.setCreatedDate(existingMetadata.getCreatedDate());
                    serviceMetadata.setVersion(existingMetadata.getVersion());

                    // Example: stored rule sets {A, B} and incoming {B, C} put A among the removed
                    // and C among the new; RuleSetCrudHelper decides whether B counts as updated.
                    RuleSetCrudHelper.RuleSetDiff ruleSetDiff = RuleSetCrudHelper.getRuleSetDiff(
                            existingMetadata.getBuiltInRuleSets(),
                            serviceMetadata.getBuiltInRuleSets()
                    );

                    logBuiltInRuleSetAction("Adding", serviceMetadata, ruleSetDiff.getNewRuleSets());
                    logBuiltInRuleSetAction("Updating", serviceMetadata, ruleSetDiff.getUpdatedRuleSets());
                    logBuiltInRuleSetAction("Removing", serviceMetadata, ruleSetDiff.getRemovedRuleSets());

                    return metadataDataService.updateServiceMetadata(serviceMetadata,
                            ruleSetDiff.getNewRuleSets(),
                            ruleSetDiff.getUpdatedRuleSets(),
                            ruleSetDiff.getRemovedRuleSets());
                });
    }

    /**
     * The prefix is compared ignoring case, so "svc" to "SVC" passes, while "svc" to "svc2" throws
     * with the new prefix attached.
     */
    private void validateUpdate(ServiceMetadata currentServiceMetadata,
                                ServiceMetadata newServiceMetadata) throws ServiceMetadataInvalidException {
        if (!StringUtils.equalsIgnoreCase(currentServiceMetadata.getServicePrefix(), newServiceMetadata.getServicePrefix())) {
            log.error("Cannot change service prefix from {} to {}", currentServiceMetadata.getServicePrefix(),
                    newServiceMetadata.getServicePrefix());
            throw new ServiceMetadataInvalidException().withInvalidPrefix(newServiceMetadata.getServicePrefix());
        }
    }

    /**
     * Add a new service metadata object
     */
    private CompletableFuture<ServiceMetadata> addServiceMetadata(ServiceMetadata serviceMetadata) {
        log.info("Adding service metadata");
        // Every stored record is read to check prefix uniqueness before the insert; the check and
        // the insert are two separate data service calls.
        return metadataDataService.getAllServiceMetadata()
                .thenComposeAsync(allServiceMetadatas -> {
                    validateAdd(serviceMetadata, allServiceMetadatas.values());
                    return metadataDataService.addServiceMetadata(serviceMetadata);
                }, executor);
    }

    private void validateAdd(ServiceMetadata serviceMetadataToAdd, Collection<ServiceMetadata> existingServiceMetadatas)
            throws ServiceMetadataAlreadyExistsException {
        // Any one clashing record is enough to reject the add; its service name is used only in
        // the log. For example, adding prefix "HR" when another service holds "hr" throws
        // ServiceMetadataAlreadyExistsException.
        Optional<ServiceMetadata> prefixOptional = existingServiceMetadatas.stream().filter(s ->
                s.getServicePrefix().equalsIgnoreCase(serviceMetadataToAdd.getServicePrefix()))
                .findAny();
        if (prefixOptional.isPresent()) {
            log.error("service metadata with this prefix: {} belong to a different service {}",
                    serviceMetadataToAdd.getServicePrefix(), prefixOptional.get().getServiceName());
            throw ServiceMetadataAlreadyExistsException.forServicePrefix(serviceMetadataToAdd.getServicePrefix());
        }
    }

    /**
     * Get a service metadata with the given id
     */
    public CompletableFuture<ServiceMetadata> getServiceMetadata(final UUID id, final boolean includeBuiltInRuleSets) {
        // Loads every record, with rule sets if requested, then scans for the id; an unknown id
        // completes the future exceptionally with ServiceMetadataNotFoundException.
        return getAllServiceMetadata(includeBuiltInRuleSets)
                .thenApplyAsync(allServiceMetadata ->
                        allServiceMetadata.stream()
                                .filter(s -> s.getId().equals(id))
                                .findAny().orElseThrow(() -> ServiceMetadataNotFoundException.forId(id)), executor);
    }

    /**
     * Get a service metadata for the given service name
     */
    public CompletableFuture<Optional<ServiceMetadata>> getServiceMetadata(final String serviceName,
                                                                           final boolean includeBuiltInRuleSets) {
        // A blank name returns an empty result without touching storage.
        if (StringUtils.isBlank(serviceName)) {
            return CompletableFuture.completedFuture(Optional.empty());
        }

        return metadataDataService.getMetaDataByName(serviceName)
                .thenComposeAsync(metadataOpt -> {
                    // A missing name yields an empty Optional rather than an exception, unlike the
                    // UUID overload.
                    if (!metadataOpt.isPresent()) {
                        return CompletableFuture.completedFuture(Optional.empty());
                    }
                    return loadBuiltInRuleSetsIfRequired(metadataOpt.get(), includeBuiltInRuleSets)
                            .thenApply(Optional::of);
                }, executor);
    }

    public CompletableFuture<List<ServiceMetadata>> getAllServiceMetadata(final boolean includeBuiltInRuleSets) {
        // Starts one rule set load per stored record and combines them with
        // CompletableFutures.allOf into a single future of the list.
        return metadataDataService.getAllServiceMetadata()
                .thenComposeAsync(serviceMap -> CompletableFutures.allOf(
                        serviceMap.values().stream()
                                .map(serviceMetadata ->
                                        loadBuiltInRuleSetsIfRequired(serviceMetadata, includeBuiltInRuleSets)
                                )
                                .toList()
                ), executor);
    }

    private void logBuiltInRuleSetAction(String action, ServiceMetadata serviceMetadata, List<RuleSet> ruleSets) {
        // Null or empty lists produce no log line.
        if (!CollectionUtils.isEmpty(ruleSets)) {
            // Names are comma-joined, so rule sets "r1" and "r2" log as "r1,r2".
            String ruleSetNames = ruleSets.stream().map(RuleSet::getName).collect(Collectors.joining(","));
            log.info("Metadata for service: {}, action: {},  ruleSets: {}", serviceMetadata.getServiceName(),
                    action, ruleSetNames);
        }
    }

    /**
     * The ids are copied into a HashSet, so a repeated id is requested once. The result is
     * whatever withBuiltInRuleSets returns for this record. With null ids or the flag off, the
     * input comes back unchanged in a completed future.
     */
    private CompletableFuture<ServiceMetadata> loadBuiltInRuleSetsIfRequired(ServiceMetadata serviceMetadata,
                                                               final boolean includeBuiltInRuleSets) {
        // built in rule sets are only loaded when ids are present and the caller asks for them
        if (serviceMetadata.getBuiltInRuleSetIds() != null && includeBuiltInRuleSets) {
            return ruleSetService.getBuiltInRuleSets(new HashSet<>(serviceMetadata.getBuiltInRuleSetIds()))
                    .thenApply(serviceMetadata::withBuiltInRuleSets);
        }

        return CompletableFuture.completedFuture(serviceMetadata);
    }

    private ServiceMetadata setTenantIdForBuiltInRuleSets(ServiceMetadata serviceMetadata) {
        // A metadata with no built-in rule set list is left as is; otherwise each rule set gets
        // the tenant id in place.
        if (serviceMetadata.getBuiltInRuleSets() != null) {
            serviceMetadata.getBuiltInRuleSets().forEach(ruleSet ->
                    ruleSet.withTenantId("00000000-0000-0000-0000-000000000000"));
        }

        return serviceMetadata;
    }
}
