/*
 * Manages access-control rule sets on top of RuleSetDataService, and chains its asynchronous steps
 * on the business-operations executor. Creates and updates first check that the name and tag are
 * unique, both within the rule set's tenant and among built-in rule sets. They then validate the
 * set against service metadata, persist it, and clear the cached rule-set entry for that tenant
 * and tag. Public edits refuse built-in sets, and changes to non-built-in sets are audited. Reads
 * by id fall back from the caller's tenant to the fixed tenant id under which built-in sets are
 * stored. Deletes either remove associations first or fail while associations exist.
 */
package com.vmware.vidm.accesscontrol;

import com.vmware.vidm.accesscontrol.audit.AuditService;
import com.vmware.vidm.accesscontrol.exceptions.BuiltInRuleSetNotEditable;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetAlreadyExistsException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetDeleteFailedException;
import com.vmware.vidm.accesscontrol.exceptions.RuleSetNotFoundException;
import com.vmware.vidm.accesscontrol.model.Rule;
import com.vmware.vidm.accesscontrol.model.RuleSet;
import com.vmware.vidm.accesscontrol.model.ServiceMetadata;
import com.vmware.vidm.accesscontrol.utils.Page;
import com.vmware.vidm.accesscontrol.utils.PageInfo;
import com.vmware.vidm.accesscontrol.validation.RuleSetValidator;
import com.vmware.vidm.audit.context.AuditContext;
import com.vmware.vidm.audit.model.Audit;
import com.vmware.vidm.common.async.CompletableFutures;
import com.vmware.vidm.common.async.ContextPassingExecutor;
import com.vmware.vidm.eecache.EECacheClient;
import com.vmware.vidm.eecache.KeyBuilder;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.validation.Valid;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;
import org.springframework.validation.annotation.Validated;

import static java.lang.Boolean.TRUE;
import static java.util.concurrent.CompletableFuture.completedFuture;

@Nonnull
@Service
@Validated
public class RuleSetService {

    /**
     * Variable name for the tag placeholder in the cache key pattern; it must match the "{tag}"
     * placeholder for the substitution to take effect.
     */
    public static final String TAG = "tag";
    /**
     * One cache entry per tenant and tag; invalidateRuleSetsCache fills both placeholders to build
     * the key it deletes.
     */
    public static final String EECACHE_INTERNAL_RULESET_KEY_PATTERN = "RULESETS-INTERNAL--ACS--{x-tenant-id}--{tag}";
    private static final Logger log = LoggerFactory.getLogger(RuleSetService.class);
    /**
     * Passed as false to getAllServiceMetadata when no single service's metadata was supplied to a
     * create or update.
     */
    private static final boolean DO_NOT_INCLUDE_BUILTIN_RULESETS = false;
    /**
     * Used to merge tenant and built-in results into one list ordered by name; a null name would
     * make the comparison throw.
     */
    private static final Comparator<RuleSet> RULE_SET_COMPARATOR_BY_NAME = Comparator.comparing(RuleSet::getName);
    private final RuleSetDataService ruleSetDataService;
    private final MetadataService metadataService;
    private final ContextPassingExecutor executor;
    private final RuleSetAssociationService associationsService;
    private final AuditService auditService;
    private final EECacheClient eeCacheClient;

    public RuleSetService(
            final RuleSetDataService ruleSetDataService,
            @Qualifier("businessOperationsExecutor") final ContextPassingExecutor executor,
            final @Lazy MetadataService metadataService,
            final RuleSetAssociationService associationsService,
            final AuditService auditService,
            final EECacheClient eeCacheClient) {
        this.ruleSetDataService = ruleSetDataService;
        this.metadataService = metadataService;
        this.executor = executor;
        this.associationsService = associationsService;
        this.auditService = auditService;
        this.eeCacheClient = eeCacheClient;
    }

    public RuleSet aRuleSet() {
        return ruleSetDataService.aRuleSet();
    }

    public Rule aRule() {
        return ruleSetDataService.aRule();
    }

    public CompletableFuture<RuleSet> addRuleSet(@Valid final RuleSet ruleSet) {
        if (ruleSet.isBuiltIn()) {
            throw new BuiltInRuleSetNotEditable(ruleSet.getName());
        } else {
            return addRuleSet(ruleSet, Optional.empty()).thenCompose( ruleSetAdded ->
                                                                              auditRuleSet(ruleSetAdded,
                                                                                           Audit.Type.CREATE));
        }
    }

    /**
     * Looks up the id in the caller's tenant first, and only if that is empty looks it up under
     * the built-in tenant id. For example, a built-in set's id returns nothing for tenant t1 and
     * is then found on the second lookup. If both lookups are empty, the future fails with
     * RuleSetNotFoundException wrapped in a CompletionException.
     */
    @Nonnull
    public CompletableFuture<RuleSet> getRuleSet(final String tenantId, final UUID id) {
        return ruleSetDataService.getRuleSetById(tenantId, id)
                                 .<Optional<RuleSet>> thenComposeAsync(ruleSetOpt -> {
                                    if (ruleSetOpt.isPresent()) {
                                        return CompletableFuture.completedFuture(ruleSetOpt);
                                    } else {
                                        return ruleSetDataService.getRuleSetById(
                                                "00000000-0000-0000-0000-000000000000", id);
                                    }
                                 }, executor)
                                 .thenApply(ruleSetOpt -> ruleSetOpt.orElseThrow(() ->
                                             RuleSetNotFoundException.withId(id)));
    }

    /**
     * Pure pass-through; paging, tag filtering and built-in inclusion are all handled by the data
     * service.
     */
    public CompletableFuture<Page<RuleSet>> getAllRuleSets(final String tenantId,
                                                            final boolean includeBuiltInRuleSets,
                                                            String tag,
                                                            Optional<PageInfo> pageInfo) {
        return ruleSetDataService.getAllRuleSets(tenantId, includeBuiltInRuleSets, tag, pageInfo);
    }

    /**
     * Rejects the request when the incoming object is flagged built-in, and throws directly as
     * addRuleSet does. Otherwise it runs the private update and then audits the updated set as
     * UPDATE.
     */
    public CompletableFuture<RuleSet> updateRuleSet(@Valid final RuleSet ruleSet) {
        if (ruleSet.isBuiltIn()) {
            throw new BuiltInRuleSetNotEditable(ruleSet.getName());
        } else {
            return updateRuleSet(ruleSet, Optional.empty())
                    .thenCompose( ruleSetUpdated -> auditRuleSet(ruleSetUpdated, Audit.Type.UPDATE));
        }
    }

    /**
     * Steps run in a fixed order: load by id in the given tenant only (no built-in fallback),
     * reject built-in sets, check associations, then delete. For example, with deleteAssociations
     * false and hasAssociations true, the chain fails with RuleSetDeleteFailedException and
     * nothing is removed.
     */
    public CompletableFuture<Void> deleteRuleSet(String tenantId, UUID ruleSetId, boolean deleteAssociations) {
        return ruleSetDataService.getRuleSetById(tenantId, ruleSetId)
                                 .thenApply(ruleSetOpt -> ruleSetOpt.orElseThrow(() ->
                                             RuleSetNotFoundException.withId(ruleSetId)))
                                 .thenApply(ruleSet -> {
                                     if (ruleSet.isBuiltIn()) {
                                         throw new BuiltInRuleSetNotEditable(ruleSet.getName());
                                     }
                                     return ruleSet;
                                 })
                                 .thenComposeAsync(ruleSet -> validateForRuleSetAssociations(tenantId,
                                                                                             ruleSetId,
                                                                                             deleteAssociations,
                                                                                             ruleSet), executor)
                                 .thenComposeAsync(ruleSet -> deleteAssociationsAndRuleset(tenantId,
                                                                                           ruleSetId,
                                                                                           ruleSet), executor);
    }

    /**
     * If deleting the associations fails, the later stages do not run, so the rule set, cache
     * entry and audit are left untouched. The trailing thenAccept drops the audited RuleSet so
     * that the result is Void.
     */
    private CompletableFuture<Void> deleteAssociationsAndRuleset(String tenantId,
                                                         UUID ruleSetId,
                                                         RuleSet ruleSet) {
        // Associations are removed before the rule set itself. The cache is cleared and the delete
        // audited only after the rule set delete completes.
        return associationsService.deleteAssociations(tenantId, ruleSetId)
                .thenCompose(ignored -> ruleSetDataService.deleteRuleSet(tenantId, ruleSetId))
                .thenAccept(ignored -> invalidateRuleSetsCache(ruleSet))
                .thenCompose(ignored -> auditRuleSet(ruleSet, Audit.Type.DELETE)).thenAccept(unused -> {});
    }

    /**
     * When deleteAssociations is true, no association lookup is made and the set passes through at
     * once.
     */
    private CompletableFuture<RuleSet> validateForRuleSetAssociations(String tenantId,
                                                                      UUID ruleSetId,
                                                                      boolean deleteAssociations,
                                                                      RuleSet ruleSet) {
        return deleteAssociations ? completedFuture(ruleSet) :
                isRuleSetAssociated(tenantId, ruleSetId).thenApplyAsync(isAssociated -> {
            // TRUE.equals treats a null Boolean as not associated instead of throwing on unboxing.
            if (TRUE.equals(isAssociated) && !deleteAssociations) {
                log.warn("RuleSet {} has associations and cannot be deleted", ruleSetId);
                throw RuleSetDeleteFailedException.withId(ruleSetId);
            }
            return ruleSet;
        }, executor);
    }

    private CompletableFuture<Boolean> isRuleSetAssociated(String tenantId, UUID ruleSetId) {
        return associationsService.hasAssociations(tenantId, ruleSetId);
    }

    /**
     * Overwrites each passed RuleSet's tenant id in place with the built-in tenant id, then starts
     * all adds at once. Each add is validated only against this service's metadata. These adds are
     * not audited, and auditRuleSet would skip that tenant id anyway.
     */
    public CompletableFuture<List<RuleSet>> addBuiltInRuleSetsForService(ServiceMetadata serviceMetadata,
                                                                         List<RuleSet> ruleSets) {

        List<CompletableFuture<RuleSet>> futures = ruleSets.stream()
                                                           .map(ruleSet -> {
                                                               ruleSet.setTenantId(
                                                                       "00000000-0000-0000-0000-000000000000");
                                                               return addRuleSet(ruleSet,
                                                                                 Optional.of(serviceMetadata));
                                                           })
                                                           .toList();

        return CompletableFutures.allOf(futures);
    }

    /**
     * Both lookups for the same ids, one in the tenant and one in the built-in tenant, are started
     * before being combined, so they can run concurrently. The final identity stage only moves
     * completion onto the executor.
     */
    public CompletableFuture<List<RuleSet>> getRuleSets(final String tenantId, Set<UUID> ruleSetIds) {
        return ruleSetDataService.getRuleSets(tenantId, ruleSetIds)
                                 .thenCombineAsync(ruleSetDataService
                                                                 .getRuleSets("00000000-0000-0000-0000-000000000000",
                                                                              ruleSetIds),
                                                   this::orderRuleSetsByName,
                                                   executor)
                                 .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * If one side is empty, the other list is returned as it came, without re-sorting. Otherwise
     * the two are concatenated and stably sorted by name, so a tenant set stays ahead of a
     * built-in set with an equal name. For example, tenant [B] and built-in [A, C] give [A, B, C].
     * The merged list comes from Stream.toList and is unmodifiable.
     */
    private List<RuleSet> orderRuleSetsByName(List<RuleSet> orderedTenantRules,
                                              List<RuleSet> orderedBuiltInRules) {
        if (orderedTenantRules.isEmpty()) {
            return orderedBuiltInRules;
        }
        if (orderedBuiltInRules.isEmpty()) {
            return orderedTenantRules;
        }
        return Stream.concat(orderedTenantRules.stream(), orderedBuiltInRules.stream())
                     .sorted(RULE_SET_COMPARATOR_BY_NAME)
                     .toList();
    }

    /**
     * Reads only from the built-in tenant id; the identity stage moves completion onto the
     * executor.
     */
    public CompletableFuture<List<RuleSet>> getBuiltInRuleSets(Set<UUID> ruleSetIds) {
        return ruleSetDataService.getRuleSets("00000000-0000-0000-0000-000000000000", ruleSetIds)
                                 .thenApplyAsync(Function.identity(), executor);
    }

    /**
     * Pass-through; tag may be null, and the exclusion set and paging are applied by the data
     * service.
     */
    public CompletableFuture<Page<RuleSet>> getAllRuleSetsExceptExcludedRuleSets(final String tenantId,
                                                                                 final boolean includeBuiltInRuleSets,
                                                                                 @Nullable String tag,
                                                                                 Optional<PageInfo> pageInfoOptional,
                                                                                 Set<UUID> excludedRuleSets) {
        return ruleSetDataService
                .getAllRuleSetsExceptExcludedRuleSets(tenantId,
                        includeBuiltInRuleSets,
                        tag,
                        pageInfoOptional,
                        excludedRuleSets);
    }

    /**
     * Both duplicate lookups are started when the chain is built, because
     * checkForBuiltInRuleSetWithSameNameAndTag is evaluated as an argument. Any match in the set's
     * tenant or among built-ins fails with RuleSetAlreadyExistsException. Next, the metadata list
     * is fetched: only the given service's metadata, or every service's metadata when none is
     * given. RuleSetValidator then checks the set against it, whatever the validator produces is
     * handed to createRuleSet, and the cache entry is cleared last.
     */
    private CompletableFuture<RuleSet> addRuleSet(final RuleSet ruleSet,
                                                  Optional<ServiceMetadata> serviceMetadataOptional) {
        return ruleSetDataService.getRuleSetByNameAndTag(ruleSet.getTenantId(),
                                                                      ruleSet.getName(),
                                                                      ruleSet.getTag())
                                 .thenCombineAsync(checkForBuiltInRuleSetWithSameNameAndTag(ruleSet),
                                                   (ruleSetOpt, builtInRuleSetOpt) -> {
                                       if (ruleSetOpt.isPresent() || builtInRuleSetOpt.isPresent()) {
                                           throw RuleSetAlreadyExistsException.withNameAndTag(ruleSet.getName(),
                                                                                              ruleSet.getTag());
                                       }
                                       return ruleSet;
                                   }, executor)
                                 .thenComposeAsync(none -> getServiceMetadataListIfNeeded(serviceMetadataOptional),
                                                   executor)
                                 .thenComposeAsync(metadataList -> new RuleSetValidator(executor,
                                                                                         metadataList,
                                                                                         ruleSet,
                                                                                         serviceMetadataOptional)
                                                                                   .validateAndThrow(), executor)
                                 .thenComposeAsync(ruleSetDataService::createRuleSet, executor)
                                 .thenApply(createdRuleSet -> {
                                     // The key is built from the input set's tenant and tag, so
                                     // the entry cleared is the one for the tenant and tag that
                                     // was just written.
                                     invalidateRuleSetsCache(ruleSet);
                                     return createdRuleSet;
                                 });
    }

    /**
     * Loads the stored set by id, or fails with RuleSetNotFoundException. If an audit context
     * exists, a clone of the stored set is recorded in it before RuleSetCrudHelper runs. The
     * uniqueness check then runs against the incoming name and tag, followed by metadata
     * validation and the update. After the update, both the association service's cache for this
     * id and the tenant and tag entry are cleared.
     */
    private CompletableFuture<RuleSet> updateRuleSet(final RuleSet ruleSet,
                                                     Optional<ServiceMetadata> serviceMetadataOptional) {
        String tenantId = ruleSet.getTenantId();
        UUID ruleSetUUID = ruleSet.getId();

        // tenantId and ruleSetUUID are taken from the input before any stage runs; the final cache
        // invalidation uses them too.
        return ruleSetDataService.getRuleSetById(tenantId, ruleSetUUID)
                                 .thenApply(ruleSetOpt -> ruleSetOpt.orElseThrow(() ->
                                         RuleSetNotFoundException.withId(ruleSetUUID)))
                                 .thenApplyAsync(existingRuleSet -> {
                                     if (AuditContext.get() != null) {
                                         // need to create a deep copy of the existing rule set before it is updated
                                         AuditContext.get().withObject(existingRuleSet.cloneRuleSet());
                                     }
                                     return existingRuleSet;
                                 }, executor)
                                 .thenApply(existingRuleSet -> {
                                     RuleSetCrudHelper.updateRuleSetFromExisting(ruleSet, existingRuleSet);
                                     // If the name of both the rule sets are the same then we set the variable
                                     // to existing rule set
                                     Optional<RuleSet> existingRuleSetWithSameName = Optional.empty();
                                     // When the name is unchanged, the stored set itself becomes
                                     // the same-name candidate, and no name lookup is made.
                                     if (existingRuleSet.getName().equals(ruleSet.getName())) {
                                         existingRuleSetWithSameName = Optional.of(existingRuleSet);
                                     }
                                     return existingRuleSetWithSameName;
                                 })
                                 .thenComposeAsync(existingRuleSetWithSameName -> {
                                     if (existingRuleSetWithSameName.isPresent()) {
                                         return completedFuture(existingRuleSetWithSameName);
                                     }
                                     return ruleSetDataService.getRuleSetByNameAndTag(ruleSet.getTenantId(),
                                                                                      ruleSet.getName(),
                                                                                      ruleSet.getTag());
                                 }, executor)
                                 .thenCombineAsync(checkForBuiltInRuleSetWithSameNameAndTag(ruleSet),
                                                   (ruleSetWithSameNameOpt, builtInRuleSetWithSameNameOpt) -> {
                                       // A same-name match fails only when it has a different id.
                                       // For example, renaming set X to "B" when set Y is already
                                       // "B" with the same tag fails, but saving X as "B" again
                                       // passes. Any built-in set with the same name and tag
                                       // always fails.
                                       if ((ruleSetWithSameNameOpt.isPresent() &&
                                               !ruleSetWithSameNameOpt.get().getId().equals(ruleSet.getId())) ||
                                               builtInRuleSetWithSameNameOpt.isPresent()) {
                                           throw RuleSetAlreadyExistsException
                                                   .withNameAndTag(ruleSet.getName(), ruleSet.getTag());
                                       }
                                       return ruleSetWithSameNameOpt;
                                   }, executor)
                                 .thenComposeAsync(none -> getServiceMetadataListIfNeeded(serviceMetadataOptional),
                                                   executor)
                                 .thenComposeAsync(metadataList -> new RuleSetValidator(executor,
                                                                                         metadataList,
                                                                                         ruleSet,
                                                                                         serviceMetadataOptional)
                                                                                 .validateAndThrow(), executor)
                                 .thenComposeAsync(ruleSetDataService::updateRuleSet, executor)
                                 .thenComposeAsync(updatedRuleSet -> {
                                     // Both caches are cleared only after the update succeeds; a
                                     // failed stage above skips this.
                                     associationsService.invalidateRuleSetCache(tenantId, ruleSetUUID);
                                     invalidateRuleSetsCache(ruleSet);
                                     return completedFuture(updatedRuleSet);
                                 }, executor);
    }

    /**
     * Built-in sets skip this lookup and get an empty result. For a built-in add, duplicates are
     * instead caught by the same-tenant lookup, since the set's tenant is then the built-in tenant
     * id.
     */
    private CompletableFuture<Optional<RuleSet>>
                    checkForBuiltInRuleSetWithSameNameAndTag(RuleSet ruleSet) {
        if (ruleSet.isBuiltIn()) {
            return completedFuture(Optional.empty());
        }
        return ruleSetDataService.getBuiltInRuleSetByNameAndTag(ruleSet.getName(), ruleSet.getTag());
    }

    /**
     * An absent Optional means every service's metadata is fetched. A present one is wrapped as a
     * one-element list, so the validator sees only that service.
     */
    private CompletableFuture<List<ServiceMetadata>>
            getServiceMetadataListIfNeeded(Optional<ServiceMetadata> serviceMetadata) {
        if (!serviceMetadata.isPresent()) {
            return metadataService.getAllServiceMetadata(DO_NOT_INCLUDE_BUILTIN_RULESETS);
        } else {
            return completedFuture(Collections.singletonList(serviceMetadata.get()));
        }
    }

    /**
     * Sets stored under the built-in tenant id are returned without auditing. Objects.equals also
     * covers a null tenant id. Either way the same RuleSet is handed back so that callers can keep
     * chaining.
     */
    private CompletableFuture<RuleSet> auditRuleSet(RuleSet ruleSet, Audit.Type auditType) {
        if (Objects.equals("00000000-0000-0000-0000-000000000000", ruleSet.getTenantId())) {
            return completedFuture(ruleSet);
        }
        return auditService.audit(ruleSet, auditType).thenApply(audit -> ruleSet);
    }

    /**
     * For example, tenant t1 and tag web fill the pattern as RULESETS-INTERNAL--ACS--t1--web, and
     * that is the key passed to deleteQuietly.
     */
    private void invalidateRuleSetsCache(final RuleSet ruleSet) {
        log.info("Invalidating RuleSets cache for tenantId: {}, tag: {}", ruleSet.getTenantId(), ruleSet.getTag());
        eeCacheClient.deleteQuietly(new KeyBuilder(EECACHE_INTERNAL_RULESET_KEY_PATTERN)
                                                    .withVariable("x-tenant-id", ruleSet.getTenantId())
                                                    .withVariable(TAG, ruleSet.getTag()).build());
    }
}
